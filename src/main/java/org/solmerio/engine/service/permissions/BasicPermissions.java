package org.solmerio.engine.service.permissions;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** A mapping of basic permission scopes to there set of permissions. */
/* package */ class BasicPermissions {

	/** Maps from basic permission scopes to global permissions */
	private final Map<EBasicPermissionScope, Set<EBasicPermission>> globalBasicPermissionsByScope;

	/**
	 * Maps from basic permission scopes to a map (depending on the scope) to a
	 * set of basic permissions for each instance
	 */
	private final Map<EBasicPermissionScope, Map<String, Set<EBasicPermission>>> basicPermissionsByScopeAndInstance;

	/** Constructor over the maps that hold the permissions (filled by this object). */
	/* package */ BasicPermissions(Map<EBasicPermissionScope, Set<EBasicPermission>> globalBasicPermissionsByScope,
			Map<EBasicPermissionScope, Map<String, Set<EBasicPermission>>> basicPermissionsByScopeAndInstance) {
		this.globalBasicPermissionsByScope = globalBasicPermissionsByScope;
		this.basicPermissionsByScopeAndInstance = basicPermissionsByScopeAndInstance;
	}

	/** Adds a global role to a basic permission scope */
	public void addGlobalBasicPermission(EBasicPermissionScope permissionScope, EBasicRole role) {
		// The set is created on first use, so several global roles on one scope merge into one set
		// and repeated permissions collapse.
		Set<EBasicPermission> permissions = this.globalBasicPermissionsByScope.computeIfAbsent(permissionScope,
				key -> new HashSet<>());
		permissions.addAll(role.getPermissions());
	}

	/** Adds a role for a instance for a basic permission scope */
	public void addBasicPermission(EBasicPermissionScope permissionScope, String instanceId, EBasicRole role) {
		// Role permissions are only added to the instance's set, so assigning more roles widens
		// the permissions and never narrows them.
		PermissionUtils.getNestedSetSafe(this.basicPermissionsByScopeAndInstance, permissionScope, instanceId)
				.addAll(role.getPermissions());
	}

	/**
	 * Adds a basic permission for a basic permission scope on an instance id
	 */
	public void addBasicPermission(EBasicPermissionScope permissionScope, String instanceId,
			EBasicPermission permission) {
		PermissionUtils.getNestedSetSafe(this.basicPermissionsByScopeAndInstance, permissionScope, instanceId)
				.add(permission);
	}

	/** Returns if the given permission is on any instance for the scope */
	public boolean hasAnyBasicPermission(EBasicPermissionScope permissionScope, EBasicPermission permission) {
		// A global grant short-circuits the instance scan. Otherwise one instance holding the
		// permission is enough. A scope with no entries yields false.
		return getGlobalBasicPermissions(permissionScope).contains(permission)
				|| this.basicPermissionsByScopeAndInstance.getOrDefault(permissionScope, CollectionUtils.emptyMap())
						.values().stream().anyMatch(permissions -> permissions.contains(permission));
	}

	/**
	 * Returns true, if the current user can only see himself via user
	 * permissions
	 */
	public boolean currentUserCanOnlySeeOwnUser() {
		// Returns true if EDIT is held globally on the USERS scope, or on at least one single user
		// instance.
		if (getGlobalBasicPermissions(EBasicPermissionScope.USERS).contains(EBasicPermission.EDIT)) {
			return true;
		}
		Map<String, Set<EBasicPermission>> permissionsOnUsers = this.basicPermissionsByScopeAndInstance
				.getOrDefault(EBasicPermissionScope.USERS, CollectionUtils.emptyMap());
		Set<String> users = new HashSet<>(permissionsOnUsers.keySet());
		return users.stream().anyMatch(user -> permissionsOnUsers.get(user).contains(EBasicPermission.EDIT));
	}

	/**
	 * Returns the standard error message if a permission is not present on the
	 * current user.
	 */
	private static String getPermissionMissingMessage(EBasicPermissionScope permissionScope,
			EBasicPermission basicPermission) {
		// Uses the enums' readable names, e.g. "... doesn't have the permission 'View' on Users"
		// if those are the names.
		return "The current user doesn't have the permission '" + basicPermission.readableName + "' on "
				+ permissionScope.readableName;
	}

	/**
	 * Checks if if the current user has the given permission or throws the
	 * {@link UnauthorizedException}
	 */
	public void checkBasicPermission(EBasicPermissionScope permissionScope, String instanceId,
			EBasicPermission basicPermission) throws UnauthorizedException {
		// The instance id is appended so the message names the denied instance.
		if (!hasBasicPermission(permissionScope, instanceId, basicPermission)) {
			throw new UnauthorizedException(
					getPermissionMissingMessage(permissionScope, basicPermission) + ": " + instanceId);
		}
	}

	/**
	 * Checks if if the current user has the given permission on every instance
	 * or throws the {@link UnauthorizedException}
	 */
	public void checkBasicPermissionForAll(EBasicPermissionScope permissionScope, Collection<String> instanceIds,
			EBasicPermission basicPermission) throws UnauthorizedException {
		// The lookup is built once and reused for every id. An empty id collection never throws.
		PermissionLookup<EBasicPermission> permissionLookup = getBasicPermissionLookup(permissionScope);
		Set<String> unpermittedInstanceIds = new HashSet<>();
		for (String group : instanceIds) {
			if (!permissionLookup.hasPermission(group, basicPermission)) {
				unpermittedInstanceIds.add(group);
			}
		}
		// Every denied id is collected before failing, so one exception lists them all. Duplicate
		// ids appear once.
		if (!unpermittedInstanceIds.isEmpty()) {
			throw new UnauthorizedException(getPermissionMissingMessage(permissionScope, basicPermission) + "s: "
					+ unpermittedInstanceIds);
		}
	}

	/**
	 * Gets all basic permissions set globally for a basic permission scope.
	 */
	public Set<EBasicPermission> getGlobalBasicPermissions(EBasicPermissionScope permissionScope) {
		// Never null. A scope without global permissions yields an empty set.
		return Optional.ofNullable(this.globalBasicPermissionsByScope.get(permissionScope))
				.orElse(CollectionUtils.emptySet());
	}

	/** Converts the instance basic permissions to a {@link PermissionLookup}. */
	public PermissionLookup<EBasicPermission> getBasicPermissionLookup(EBasicPermissionScope permissionScope) {
		return new PermissionLookup<>(getGlobalBasicPermissions(permissionScope),
				this.basicPermissionsByScopeAndInstance.getOrDefault(permissionScope, CollectionUtils.emptyMap()));
	}

	/**
	 * Returns whether this instance has the given permission on the given basic
	 * permission scope.
	 */
	public boolean hasBasicPermission(EBasicPermissionScope permissionScope, String instanceId,
			EBasicPermission permission) {
		// Global permissions count too, so a global grant passes for any instance id, including
		// unknown ones.
		return getBasicPermissions(permissionScope, instanceId).contains(permission);
	}

	/**
	 * Gets all basic permissions of the given basic permission scope set for
	 * the given instance.
	 */
	public Set<EBasicPermission> getBasicPermissions(EBasicPermissionScope permissionsScope, String instanceId) {
		// A fresh set keeps the union from writing into the stored sets.
		Set<EBasicPermission> result = new HashSet<>();
		result.addAll(getGlobalBasicPermissions(permissionsScope));
		// Instance permissions are merged with the global ones. For example, global {VIEW} plus
		// instance {EDIT} gives {VIEW, EDIT}. An unknown scope or instance adds nothing.
		result.addAll(Optional
				.ofNullable(this.basicPermissionsByScopeAndInstance.getOrDefault(permissionsScope,
						CollectionUtils.emptyMap()).get(instanceId))
				.orElse(CollectionUtils.emptySet()));
		return result;
	}
}
