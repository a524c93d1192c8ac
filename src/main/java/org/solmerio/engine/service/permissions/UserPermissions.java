package org.solmerio.engine.service.permissions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.EConfigurationFeature;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Calculated permissions for a user. Should only exist as short-lived utility object
 * (e.g. not persisted)
 */
class UserPermissions {

	/** Available {@link EConfigurationFeature}s */
	private final Set<EConfigurationFeature> configurationFeatures = new HashSet<>();

	/** Available {@link EGlobalPermission}s */
	private final Set<EGlobalPermission> globalPermissions = new HashSet<>();

	/** Available {@link EBasicPermission}s */
	private final Map<EBasicPermissionScope, Set<EBasicPermission>> globalBasicPermissionsByScope = new HashMap<>();

	/**
	 * Available {@link EBasicPermission}s for specific Ids for each
	 * {@link EBasicPermissionScope}
	 */
	private final Map<EBasicPermissionScope, Map<String, Set<EBasicPermission>>> basicPermissionsByScopeAndInstance = new HashMap<>();

	/** Available {@link EProjectPermission}s for all projects of the instance */
	private final Set<EProjectPermission> globalProjectPermissions = new HashSet<>();

	/** Project name to available {@link EProjectPermission}s */
	private final Map<String, Set<EProjectPermission>> projectPermissionsByProject = new HashMap<>();

	/** The user these permissions belong to */
	private final User user;

	/** The basic permissions, held in the maps of this object. */
	private final BasicPermissions basicPermissions = new BasicPermissions(globalBasicPermissionsByScope,
			basicPermissionsByScopeAndInstance);

	/** The project permissions, held in the set and map of this object. */
	private final ProjectPermissions projectPermissions = new ProjectPermissions(globalProjectPermissions,
			projectPermissionsByProject);

	/** Constructor for an anonymous user, who has no permissions. */
	public UserPermissions() {
		this((User) null);
	}

	/** Constructor for the user, whose roles are added afterwards. */
	public UserPermissions(User user) {
		this.user = user;
	}

	/**
	 * Grants view permission on the user itself, on all of its groups and on all
	 * members of these groups
	 */
	public UserPermissions(PermissionIndex.UserAndGroupsInfo userAndGroupsInfo) throws StorageException {

		// Created before any role is added, so the own user always has an entry under USERS
		// holding at least VIEW.
		Set<EBasicPermission> ownUserPermissions = PermissionUtils.getNestedSetSafe(
				basicPermissionsByScopeAndInstance, EBasicPermissionScope.USERS, userAndGroupsInfo.user.getUsername());
		user = userAndGroupsInfo.user;

		ownUserPermissions.add(EBasicPermission.VIEW);
		for (UserGroup group : userAndGroupsInfo.getGroups()) {
			PermissionUtils.getNestedSetSafe(basicPermissionsByScopeAndInstance, EBasicPermissionScope.GROUPS,
					group.getName()).add(EBasicPermission.VIEW);

			// Members may include the user itself or repeat across groups; the set keeps a single
			// VIEW per username.
			for (String username : group.getUserNames()) {
				PermissionUtils.getNestedSetSafe(basicPermissionsByScopeAndInstance, EBasicPermissionScope.USERS,
						username).add(EBasicPermission.VIEW);
			}
		}
	}

	/**
	 * Adds the given global role to the user. This method may only be called before
	 * calling {@link #getGlobalPermissions()}
	 */
	public void addGlobalPermissions(GlobalRole globalRole) {
		// Permissions of all added roles are merged as a union; adding a role never takes away
		// what another role granted.
		this.globalPermissions.addAll(globalRole.getPermissions());
	}

	/**
	 * Adds the given global project role to the user. This method may only be called
	 * before calling {@link #getProjectPermissions(String)} in ANY instance
	 */
	public void addGlobalProjectPermissions(ProjectRole role) {
		this.globalProjectPermissions.addAll(role.getPermissions());
	}

	/**
	 * Adds the given project role for the project with the given name to the user. This
	 * method may only be called before calling {@link #getProjectPermissions(String)}
	 * for that particular projectName
	 */
	public void addProjectPermission(String projectOrAlias, ProjectRole role) {
		// Keys are used as given, so a grant stored under an alias is not found by a lookup with
		// the project ID, and the other way round.
		Set<EProjectPermission> permissions = projectPermissionsByProject.get(projectOrAlias);

		if (permissions == null) {
			permissions = new HashSet<>();
			projectPermissionsByProject.put(projectOrAlias, permissions);
		}

		permissions.addAll(role.getPermissions());
	}

	/**
	 * Adds the given global basic permissions for the provided permission scope to the
	 * user. This method may only be called before calling
	 * {@link #getGlobalBasicPermissions(EBasicPermissionScope)} for that particular
	 * permission scope
	 */
	public void addGlobalBasicPermission(EBasicPermissionScope permissionScope, EBasicRole role) {
		Set<EBasicPermission> permissions = globalBasicPermissionsByScope.get(permissionScope);

		if (permissions == null) {
			permissions = new HashSet<>();
			globalBasicPermissionsByScope.put(permissionScope, permissions);
		}

		permissions.addAll(role.getPermissions());
	}

	/**
	 * Adds the given basic permissions for an instance for the provided scope to the
	 * user. This method may only be called before calling
	 * {@link #getBasicPermissions(EBasicPermissionScope, String)} for that particular
	 * permission scope and instance id
	 */
	public void addBasicPermission(EBasicPermissionScope permissionScope, String instanceId, EBasicRole role) {
		PermissionUtils.getNestedSetSafe(basicPermissionsByScopeAndInstance, permissionScope, instanceId)
				.addAll(role.getPermissions());
	}

	/** Returns the basic permissions of the user, to add to or check. */
	public BasicPermissions getBasicPermissons() {
		return basicPermissions;
	}

	/** Returns the project permissions of the user, to add to or check. */
	public ProjectPermissions getProjectPermissons() {
		return projectPermissions;
	}

	/** Adds a configuration feature the user may access. */
	public void addConfigurationFeature(EConfigurationFeature feature) {
		configurationFeatures.add(feature);
	}

	/** Calculates the implied configuration features */
	public void calculateConfigurationFeatures() {
		// Reads the permissions collected so far and only ever adds features, so it has to run
		// after all add calls; mayAccessConfigurationFeature is false for every feature until
		// then. A grant on a single project or instance is enough, e.g. EDIT on one project yields
		// CONFIGURE_PROJECTS.
		if (hasGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
				|| hasAnyProjectPermission(EProjectPermission.EDIT)) {
			configurationFeatures.add(EConfigurationFeature.CONFIGURE_PROJECTS);
		}
		if (hasGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
				|| hasAnyBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, EBasicPermission.EDIT)) {
			configurationFeatures.add(EConfigurationFeature.CONFIGURE_ANALYSIS_PROFILES);
		}
		if (hasGlobalPermission(EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS)
				|| hasAnyBasicPermission(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, EBasicPermission.EDIT)) {
			configurationFeatures.add(EConfigurationFeature.CONFIGURE_METRIC_THRESHOLD_CONFIGURATIONS);
		}
		if (hasGlobalPermission(EGlobalPermission.CREATE_GROUPS)
				|| hasAnyBasicPermission(EBasicPermissionScope.GROUPS, EBasicPermission.EDIT)) {
			configurationFeatures.add(EConfigurationFeature.CONFIGURE_GROUPS);
		}
		if (hasGlobalPermission(EGlobalPermission.CREATE_USERS)
				|| mayEditOtherUsers()) {
			configurationFeatures.add(EConfigurationFeature.CONFIGURE_USERS);
		}
	}

	/** Returns a summary of the permissions represented by this object */
	public PermissionSummary getPermissionSummary() {
		return new PermissionSummary(CollectionUtils.asUnmodifiable(configurationFeatures),
				CollectionUtils.asUnmodifiable(globalPermissions),
				CollectionUtils.asUnmodifiable(globalProjectPermissions),
				CollectionUtils.asUnmodifiable(projectPermissionsByProject));
	}

	/** @see PermissionSummary#hasGlobalPermission(EGlobalPermission) */
	public boolean hasGlobalPermission(EGlobalPermission globalPermission) {
		return globalPermissions.contains(globalPermission);
	}
	
	/** Checks if there is a global or for any instance a basic permission within the scope */
	public boolean hasAnyBasicPermission(EBasicPermissionScope permissionScope, EBasicPermission permission) {
		// A scope-wide grant is enough; otherwise any single instance holding the permission makes
		// this true, e.g. EDIT on one group.
		return getGlobalBasicPermissions(permissionScope).contains(permission) 
				|| basicPermissionsByScopeAndInstance.getOrDefault(permissionScope, CollectionUtils.emptyMap())
				.values().stream()
				.anyMatch(permissions -> permissions.contains(permission));
	}
	
	/** Checks whether the user may edit any user other than itself */
	private boolean mayEditOtherUsers() {
		// either there is a global permission on users
		if (getGlobalBasicPermissions(EBasicPermissionScope.USERS).contains(EBasicPermission.EDIT)) {
			return true;
		}
		Map<String, Set<EBasicPermission>> permissionsOnUsers = basicPermissionsByScopeAndInstance.getOrDefault(EBasicPermissionScope.USERS, CollectionUtils.emptyMap());
		// or exists a user permission for a user different to this one
		Set<String> users = new HashSet<>(permissionsOnUsers.keySet());
		if (user != null) {
			users.remove(user.getUsername());
		}
		// Inside the lambda, user is a username key, not the field. EDIT granted on the own user
		// is ignored; only EDIT on a different username makes this true.
		return users.stream().anyMatch(user -> permissionsOnUsers.get(user).contains(EBasicPermission.EDIT));
	}

	/** Checks if the project permission is granted globally or for any project */
	private boolean hasAnyProjectPermission(EProjectPermission projectPermission) {
		// Any one project holding the permission suffices, as does a global grant.
		return globalProjectPermissions.contains(projectPermission) || projectPermissionsByProject.values().stream()
				.anyMatch(projectPermissions -> projectPermissions.contains(projectPermission));
	}

	/** @see PermissionSummary#hasProjectPermission(String, EProjectPermission) */
	public boolean hasProjectPermission(String projectIdOrAlias, EProjectPermission permission) {
		return getProjectPermissions(projectIdOrAlias).contains(permission);
	}
	
	/** @see PermissionSummary#hasBasicPermission(EBasicPermissionScope, String, EBasicPermission) */
	public boolean hasBasicPermission(EBasicPermissionScope permissionScope, String instanceId, EBasicPermission permission) {
		return getBasicPermissions(permissionScope, instanceId).contains(permission);
	}
	
	/** @see PermissionSummary#getGlobalPermissions() */
	public Set<EGlobalPermission> getGlobalPermissions() {
		return CollectionUtils.asUnmodifiable(globalPermissions);
	}
	
	/** @see PermissionSummary#getProjectPermissions(String) */
	public Set<EProjectPermission> getProjectPermissions(String projectIdOrAlias) {
		Set<EProjectPermission> result = new HashSet<>();

		// A fresh union is built on each call, so changing the result does not touch this object.
		// With global {EDIT} and nothing stored for the given project, the result is {EDIT}. An
		// alias and an ID of the same project are looked up as different keys.
		result.addAll(globalProjectPermissions);
		result.addAll(Optional.ofNullable(projectPermissionsByProject.get(projectIdOrAlias))
				.orElse(CollectionUtils.emptySet()));

		return result;
	}

	/** @see PermissionSummary#getGlobalBasicPermissions(EBasicPermissionScope) */
	public Set<EBasicPermission> getGlobalBasicPermissions(EBasicPermissionScope permissionScope) {
		return Optional.ofNullable(globalBasicPermissionsByScope.get(permissionScope))
				.orElse(CollectionUtils.emptySet());
	}
	
	/** @see PermissionSummary#getBasicPermissionLookup(EBasicPermissionScope)  */
	public PermissionLookup<EBasicPermission> getBasicPermissionLookup(EBasicPermissionScope permissionScope) {
		// A scope without entries yields empty collections, so the lookup is never built from
		// null.
		return new PermissionLookup<>(getGlobalBasicPermissions(permissionScope), basicPermissionsByScopeAndInstance.getOrDefault(permissionScope, CollectionUtils.emptyMap()));
	}
	
	/** @see PermissionSummary#getProjectPermissionLookup() */
	public PermissionLookup<EProjectPermission> getProjectPermissionLookup() {
		return new PermissionLookup<>(globalProjectPermissions, projectPermissionsByProject);
	}

	/** @see PermissionSummary#getBasicPermissions(EBasicPermissionScope, String) */
	public Set<EBasicPermission> getBasicPermissions(EBasicPermissionScope permissionsScope, String instanceId) {
		Set<EBasicPermission> result = new HashSet<>();

		// Union of the scope-wide and the instance-specific permissions, e.g. global {EDIT} and
		// instance {VIEW} give {EDIT, VIEW}. A missing scope or instance adds nothing.
		result.addAll(getGlobalBasicPermissions(permissionsScope));
		result.addAll(Optional.ofNullable(basicPermissionsByScopeAndInstance.getOrDefault(permissionsScope, CollectionUtils.emptyMap()).get(instanceId))
				.orElse(CollectionUtils.emptySet()));

		return result;
	}

	/** @see PermissionSummary#mayAccessConfigurationFeature(EConfigurationFeature) */
	public boolean mayAccessConfigurationFeature(EConfigurationFeature feature) {
		return configurationFeatures.contains(feature);
	}

}
