/*
 * Builds the effective permissions of one user by merging the role assignments of the user and of
 * every group it belongs to, then deriving configuration features and adding view access to its
 * own account, its groups and their members. getOrCreateCachedUserPermissions drives the flow and
 * stores the finished object in the shared PermissionCache, which is locked for the whole
 * lookup-or-build step. addPermissionsFromRoleAssignments turns role names into permissions
 * through the role schema. addConfigurationFeatures must run after all assignments are merged
 * because it only reads what they produced.
 */
package org.solmerio.engine.service.permissions;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EConfigurationFeature;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;

public class UserPermissionsProvider {

	private final UserGroupIndex groupIndex;
	/**
	 * Supplies both the role schema and the role assignments of each subject. A role name found in
	 * an assignment is resolved against this schema.
	 */
	private final PermissionIndex permissionIndex;

	public UserPermissionsProvider(UserGroupIndex groupIndex, PermissionIndex permissionIndex) {
		this.groupIndex = groupIndex;
		this.permissionIndex = permissionIndex;
	}

	/** Add all roles from role assignments to the user permissions */
	private static void addPermissionsFromRoleAssignments(UserPermissions userPermissions,
			SubjectRoleAssignments roleAssignments, RoleSchema roleSchema) {
		ProjectPermissions projectPermissions = userPermissions.getProjectPermissons();

		// Global roles, global project roles and per-project roles are stored separately. A
		// project role given for one project ID or alias only applies to that key, while a global
		// project role applies to every project.
		roleAssignments.getGlobalRoleNames().forEach(roleName -> userPermissions
				.addGlobalPermissions(roleSchema.getGlobalRole(roleName)));
		roleAssignments.getGlobalProjectRoles().forEach(roleName -> projectPermissions
				.addGlobalProjectPermissions(roleSchema.getProjectRole(roleName)));
		roleAssignments.getProjectRoles()
				.forEach((projectIdOrAlias, roleNames) -> roleNames.forEach(roleName -> projectPermissions
						.addProjectPermission(projectIdOrAlias, roleSchema.getProjectRole(roleName))));

		BasicPermissions basicPermissions = userPermissions.getBasicPermissons();
		// Loops over every scope so that each scope's global and per-instance roles are copied.
		// For example, an Editor role for analysis profile "p1" becomes
		// addBasicPermission(ANALYSIS_PROFILES, "p1", Editor).
		for (EBasicPermissionScope permissionScope : EBasicPermissionScope.values()) {
			roleAssignments.getGlobalInstanceRoles(permissionScope)
					.forEach(roleName -> basicPermissions
							.addGlobalBasicPermission(permissionScope, roleSchema.getBasicRole(roleName)));
			roleAssignments.getInstanceRoles(permissionScope)
					.forEach((instanceId, roleNames) -> roleNames
							.forEach(roleName -> basicPermissions.addBasicPermission(permissionScope, instanceId,
									roleSchema.getBasicRole(roleName))));
		}
	}

	/**
	 * Get the {@link UserPermissions} for the given {@link User}. Results are cached in a
	 * {@link PermissionCache}.
	 */
	public UserPermissions getOrCreateCachedUserPermissions(User user) throws StorageException {
		// An anonymous caller gets a fresh empty object that is never put in the cache, so each
		// such call builds a new one.
		if (user == null) {
			// return empty permissions for anonymous users
			return new UserPermissions();
		}

		PermissionCache permissionCache = PermissionIndex.getPermissionCache();
		// Holding the cache monitor across check, build and store means two concurrent calls for
		// the same user build the permissions only once. The second call finds the cached entry.
		synchronized (permissionCache) {
			UserPermissions userPermissions = permissionCache.getUserPermissions(user);
			if (userPermissions != null) {
				return userPermissions;
			}

			List<UserGroup> groups = groupIndex.getGroupsForUser(user);
			// Capacity is the group count plus one slot for the user itself, which is appended
			// after the groups.
			List<ISubject> subjects = new ArrayList<>(groups.size() + 1);
			subjects.addAll(groups);
			subjects.add(user);

			UserPermissions newUserPermissions = new UserPermissions(user);
			RoleSchema roleSchema = permissionIndex.getRoleSchema();

			// Every subject's assignments are merged into the same object, so permissions
			// accumulate across the user and all its groups.
			permissionIndex.getSubjectRoleAssignments(subjects)
					.forEach(roleAssignment -> addPermissionsFromRoleAssignments(newUserPermissions,
							roleAssignment, roleSchema));

			// Runs before the own-user and group view grants are added, so those grants play no
			// part in the feature checks.
			addConfigurationFeatures(newUserPermissions);

			addAccessToOwnUserAndGroups(user, groups, newUserPermissions);

			// Cached under the user, so later calls return this same instance until the cache
			// drops it.
			permissionCache.setFeatureAccessInfo(user, newUserPermissions);

			return newUserPermissions;
		}
	}

	/**
	 * Adds all configuration features for the user depending on the permissions. For example if the user has permission
	 * for editing any analysis profile, the configuration feature for that is added.
	 */
	private static void addConfigurationFeatures(UserPermissions userPermissions) {
		ProjectPermissions projectPermissions = userPermissions.getProjectPermissons();
		BasicPermissions basicPermissions = userPermissions.getBasicPermissons();

		// project configuration feature
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
				|| projectPermissions.hasAnyProjectPermission(EProjectPermission.EDIT)) {
			// Holding EDIT on even one project is enough to unlock project configuration.
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_PROJECTS);
		}

		// analysis profile configuration feature
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
				|| basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, EBasicPermission.EDIT)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_ANALYSIS_PROFILES);
		}

		// metric threshold configuration configuration feature
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS)
				|| basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
						EBasicPermission.EDIT)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_METRIC_THRESHOLD_CONFIGURATIONS);
		}

		// group configuration feature
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_GROUPS)
				|| basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.GROUPS, EBasicPermission.EDIT)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_GROUPS);
		}

		// user configuration feature
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_USERS)
				|| basicPermissions.currentUserCanOnlySeeOwnUser()) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_USERS);
		}

		// external credentials configuration feature
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS)
				|| basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, EBasicPermission.EDIT)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_EXTERNAL_CREDENTIALS);
		}
	}

	/** Gives the user view permissions for its own user, its groups and the members of these groups */
	private static void addAccessToOwnUserAndGroups(User user, List<UserGroup> groupsForUser,
			UserPermissions userPermissions) {
		BasicPermissions basicPermissions = userPermissions.getBasicPermissons();
		// Users are keyed by username and groups by name. For example, alice in group dev with
		// member bob gets VIEW on user alice, group dev and user bob. Alice's own entry is added a
		// second time through the member loop.
		basicPermissions.addBasicPermission(EBasicPermissionScope.USERS, user.getUsername(), EBasicPermission.VIEW);
		for (UserGroup group : groupsForUser) {
			basicPermissions.addBasicPermission(EBasicPermissionScope.GROUPS, group.getName(), EBasicPermission.VIEW);
			for (String username : group.getUserNames()) {
				basicPermissions.addBasicPermission(EBasicPermissionScope.USERS, username, EBasicPermission.VIEW);
			}
		}
	}

}
