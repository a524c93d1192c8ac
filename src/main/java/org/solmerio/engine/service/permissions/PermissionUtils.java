package org.solmerio.engine.service.permissions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Utility class to deal with permissions. */
public class PermissionUtils {

	/** Parameter name for the permission scope. */
	public final static String SCOPE_PARAMETER_NAME = "permissionScope";

	/** Parameter description for the permission scope. */
	public final static String SCOPE_PARAMETER_DESCRIPTION = "Determines the basic permission scope for the instances. "
			+ "Represented by the enum values of EBasicPermissionScope.";

	/**
	 * Assigns admin and owner permissions to a user or group.
	 *
	 * @throws StorageException
	 *             if saving the assignments fails.
	 */
	public static void assignAdminPermissions(ISubject subject,
			PermissionIndex permissionIndex) throws StorageException {
		// give admin rights for all instances
		permissionIndex.makeInstanceAdmin(subject);
		// make the subject project admin for all projects
		permissionIndex.assignGlobalProjectRole(subject,
				DefaultProjectRoles.PROJECT_ADMIN.getReadableName());
		// Owner is assigned globally once per basic permission scope, so every enum scope is
		// covered, including ones added later.
		for (EBasicPermissionScope permissionScope : EBasicPermissionScope
				.values()) {
			permissionIndex.assignGlobalInstanceRole(subject,
					EBasicRole.OWNER.getReadableName(), permissionScope);
		}
	}

	/**
	 * Creates default roles of all types in the permission index.
	 *
	 * @throws StorageException
	 *             if setting the roles fails.
	 */
	public static void createDefaultRoles(PermissionIndex permissionIndex)
			throws StorageException {
		// Only the changeable default roles are stored, global roles before project roles.
		for (GlobalRole role : DefaultGlobalRoles.CHANGEABLE_GLOBAL_ROLES) {
			permissionIndex.setGlobalRole(role);
		}
		for (ProjectRole role : DefaultProjectRoles.CHANGEABLE_PROJECT_ROLES) {
			permissionIndex.setProjectRole(role);
		}
	}

	/**
	 * Throws a {@link BadRequestException} if a user or a group with the given
	 * name does not exist.
	 */
	public static void validateSubjectTypeAndId(ESubjectType subjectType,
			String subjectId,
			CollectionUtils.SupplierWithException<UserIndex, StorageException> userIndexFactory,
			CollectionUtils.SupplierWithException<UserGroupIndex, StorageException> groupIndexFactory)
					throws BadRequestException, StorageException {
		// Each factory is called only for its own subject type, so at most one index is opened.
		switch (subjectType) {
		case USER:
			// A null value from the index means no user has this name.
			if (userIndexFactory.get().getValue(subjectId) == null) {
				throw new BadRequestException("User " + subjectId
						+ " doesn't exist.");
			}
			break;
		case GROUP:
			if (groupIndexFactory.get().getValue(subjectId) == null) {
				throw new BadRequestException("Group " + subjectId
						+ " doesn't exist.");
			}
			break;
		default:
			// A null subjectType never gets here, because the switch itself throws
			// NullPointerException.
			CCSMAssert.fail("Unknown subject type " + subjectType);
		}
	}

	/** Returns the {@link EBasicPermissionScope} for the {@link ESubjectType}. */
	public static EBasicPermissionScope getBasicPermissionScopeForSubjectType(
			ESubjectType subjectType) {
		switch (subjectType) {
		case USER:
			return EBasicPermissionScope.USERS;
		case GROUP:
			return EBasicPermissionScope.GROUPS;
		default:
			CCSMAssert.fail("Unknown subject type " + subjectType);
			// This line is reached only if the assertion returns, and it keeps the method
			// compiling.
			return null;
		}
	}

	/**
	 * Returns the {@link EBasicPermissionScope} of the query parameter;
	 * otherwise throws a {@link BadRequestException}.
	 */
	public static EBasicPermissionScope getPermissionScope(HttpQuery query)
			throws BadRequestException {
		query.requireParameter(SCOPE_PARAMETER_NAME);
		String scopeName = query.getStringParameter(SCOPE_PARAMETER_NAME);
		// Matching ignores case, so "users" and "USERS" both give USERS.
		EBasicPermissionScope permissionScope = EnumUtils.valueOfIgnoreCase(
				EBasicPermissionScope.class, scopeName);
		// Unknown names come back as null and are reported together with the valid values.
		if (permissionScope == null) {
			throw new BadRequestException("Unknown permission scope "
					+ scopeName + ". Muste be one of "
					+ Arrays.toString(EBasicPermissionScope.values()));
		}
		return permissionScope;
	}

	/**
	 * Returns a nested set from a nested map. Adds the sets to the map if they
	 * are missing.
	 */
	public static <T> Set<T> getNestedSetSafe(
			Map<EBasicPermissionScope, Map<String, Set<T>>> nestedSetMap,
			EBasicPermissionScope permissionScope, String instanceId) {
		// Missing levels are created in place, so the caller's map changes. The returned set is
		// live, and adding to it updates nestedSetMap.
		Map<String, Set<T>> setMap = nestedSetMap.get(permissionScope);
		if (setMap == null) {
			setMap = new HashMap<>();
			nestedSetMap.put(permissionScope, setMap);
		}
		Set<T> set = setMap.get(instanceId);
		if (set == null) {
			set = new HashSet<>();
			setMap.put(instanceId, set);
		}
		return set;
	}

	/**
	 * Checks whether the role assignment is not allowed, which is the case for
	 * group assignments to the group "Administrators".
	 */
	private static boolean isInvalidRoleAssignment(
			RoleAssignment roleAssignment) {
		// The comparison is exact and case-sensitive, and only group subjects match. A user named
		// Administrators passes.
		return roleAssignment.subjectType == ESubjectType.GROUP
				&& roleAssignment.subjectId
						.equals("Administrators");
	}

	/**
	 * Checks whether any changes in role assignments are allowed. Throws a
	 * {@link BadRequestException} if not.
	 * 
	 * @see #isInvalidRoleAssignment
	 */
	public static void checkRoleChange(RoleChange roleChange)
			throws BadRequestException {
		// One invalid assignment among the added or removed roles rejects the whole change.
		if (roleChange.addedRoles.stream()
				.anyMatch(PermissionUtils::isInvalidRoleAssignment)
				|| roleChange.removedRoles.stream()
						.anyMatch(PermissionUtils::isInvalidRoleAssignment)) {
			throw new BadRequestException("Can't change role assginments of the group Administrators.");
		}
	}

}
