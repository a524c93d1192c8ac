/*
 * Migrates the user-group store to the new layout and fills the permissions store alongside it.
 * migrate first writes one role schema holding the changeable default project and global roles. It
 * then reads every stored old group, rewriting the old class names in the serialized bytes before
 * deserializing, and rebuilds each one as a UserGroup. For each group it also writes role
 * assignments derived from the group's single old role. The rebuilt groups are collected and put
 * as one batch, and that put comes only after the check for a group named "Administrators".
 */
package com.melnevo.index.migration.permissions_v45;

import com.melnevo.core.migration.MigrationUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IMultiStoreMigrator;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.permissions.DefaultGlobalRoles;
import org.solmerio.engine.service.permissions.DefaultProjectRoles;
import org.solmerio.engine.service.permissions.PermissionIndexKeyUtils;
import org.solmerio.engine.service.permissions.RoleSchema;
import org.solmerio.engine.service.permissions.SubjectRoleAssignments;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrator for the {@link UserGroup}s: rewrites the user groups and writes the default role schema as well as default
 * role assignments derived from the previous built-in group roles to the permissions index.
 */
public class MigrateVersion45PermissionIndex implements IMultiStoreMigrator {

	/**
	 * This store name is used both as input, where the old groups are read, and as output, where
	 * the rebuilt groups are written.
	 */
	private static final String USER_GROUP_INDEX_NAME = "user-groups";

	private static final String PERMISSION_INDEX_NAME = "permissions";

	/** The class names corresponding to the UnmigratedV45 intermediate refactor classes */
	private static final String[] INTERMEDIATE_CLASS_NAMES = { UnmigratedV45EPermission.class.getName(),
			UnmigratedV45ERole.class.getName(), UnmigratedV45UserGroup.class.getName() };

	/** The names of the class prior to refactoring. */
	private static final String[] ORIGINAL_CLASS_NAMES = { "org.solmerio.engine.service.shared.data.EPermission",
			"org.solmerio.engine.service.shared.data.ERole", "org.solmerio.engine.service.shared.data.UserGroup" };

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V45;
	}

	@Override
	public Set<String> getInputStoreNames() {
		// Only the user-group store is read; the permissions store appears only among the outputs.
		return CollectionUtils.asHashSet(USER_GROUP_INDEX_NAME);
	}

	@Override
	public Set<String> getOutputStoreNames() {
		return CollectionUtils.asHashSet(USER_GROUP_INDEX_NAME, PERMISSION_INDEX_NAME);
	}

	@Override
	public void migrate(Map<String, IStore> inputStoresByName, Map<String, IStore> outputStoresByName)
			throws StorageException {
		IStore unmigratedUserGroupStore = inputStoresByName.get(USER_GROUP_INDEX_NAME);
		IStore migratedUserGroupStore = outputStoresByName.get(USER_GROUP_INDEX_NAME);
		// Permission entries go through a compressing wrapper with string keys, while rebuilt
		// groups are put into the raw output store.
		ConvenientStore permissionStore = new ConvenientStore(
				new CompressingStore(outputStoresByName.get(PERMISSION_INDEX_NAME)));

		// write the schema
		writeDefaultRoleSchema(permissionStore);

		// Read the old user groups
		List<byte[]> rawUnmigratedGroups = unmigratedUserGroupStore
				.get(StorageUtils.listKeys(unmigratedUserGroupStore));
		// The two name arrays are passed as matching lists from old to intermediate names, so
		// their order must line up for the cast to the intermediate group type to succeed.
		List<UnmigratedV45UserGroup> unmigratedUserGroups = CollectionUtils.mapWithException(rawUnmigratedGroups,
				unmigrated -> (UnmigratedV45UserGroup) StorageUtils
						.deserialize(MigrationUtils.renameClasses(unmigrated, ORIGINAL_CLASS_NAMES,
								INTERMEDIATE_CLASS_NAMES)));

		// Keys are the group name as bytes, so two old groups with the same name give two pairs
		// with the same key in one batch.
		PairList<byte[], byte[]> rawMigratedUserGroups = new PairList<>();
		boolean foundAdministratorGroup = false;
		for (UnmigratedV45UserGroup unmigratedGroup : unmigratedUserGroups) {
			UserGroup migratedUserGroup = new UserGroup(unmigratedGroup.getName(),
					unmigratedGroup.getAuthenticationTool(), unmigratedGroup.getRemoteGroup(),
					unmigratedGroup.getRemoteServer());
			// Copying into a set collapses duplicate user names, so each name becomes a single
			// User.
			Set<String> usernames = new HashSet<>(unmigratedGroup.getUserNames());

			// The match is exact and case-sensitive; a group named "administrators" does not
			// count.
			if ("Administrators".equals(migratedUserGroup.getName())) {
				foundAdministratorGroup = true;
			}

			// Only the user name is carried over; every other User field is passed as null.
			usernames.forEach(unsername -> migratedUserGroup.addUser(new User(unsername, null, null, null, null)));

			rawMigratedUserGroups.add(StringUtils.stringToBytes(migratedUserGroup.getName()),
					StorageUtils.serialize(migratedUserGroup));

			// assign some default roles based upon the previous built-in role
			assignDefaultRoles(permissionStore, unmigratedGroup);
		}

		// This runs after the loop, so role assignments for every group are already in the
		// permissions store when the check is made.
		CCSMAssert.isTrue(foundAdministratorGroup,
				"Administrators group is missing. Please recreate a default group with role ADMIN called 'Administrators' before backup import.");

		// Store
		migratedUserGroupStore.put(rawMigratedUserGroups);
	}

	/** Write the roles that are available as default in this instance. */
	private static void writeDefaultRoleSchema(ConvenientStore permissionStore) throws StorageException {
		// Each changeable default role is set with a null first argument, and the schema is stored
		// under the single role-schema key.
		RoleSchema roleSchema = new RoleSchema();
		for (ProjectRole role : DefaultProjectRoles.CHANGEABLE_PROJECT_ROLES) {
			roleSchema.setProjectRole(null, role);
		}
		for (GlobalRole role : DefaultGlobalRoles.CHANGEABLE_GLOBAL_ROLES) {
			roleSchema.setGlobalRole(null, role);
		}

		permissionStore.putWithString(PermissionIndexKeyUtils.createRoleSchemaKey(), StorageUtils.serialize(roleSchema));
	}

	private static void assignDefaultRoles(ConvenientStore permissionStore, UnmigratedV45UserGroup unmigratedGroup)
			throws StorageException {
		String groupName = unmigratedGroup.getName();
		SubjectRoleAssignments roleAssignments = new SubjectRoleAssignments(ESubjectType.GROUP, groupName);
		// Each old role fills the assignment object in its own way; a role value not listed here
		// reaches the failing default branch.
		switch (unmigratedGroup.getRole()) {
		case ADMIN:
			assignAdminRoles(roleAssignments);

			break;
		case BUILD:
			assignRoleOnProjects(unmigratedGroup, roleAssignments, DefaultProjectRoles.BUILD);
			break;
		case DEVELOPER:
			assignRoleOnProjects(unmigratedGroup, roleAssignments, DefaultProjectRoles.DEVELOPER);
			break;
		case PROJECT_LEAD:
			assignRoleOnProjects(unmigratedGroup, roleAssignments, DefaultProjectRoles.PROJECT_LEAD);
			break;
		case PROJECT_ADMIN:
			assignProjectAdminRoles(unmigratedGroup, roleAssignments);
			break;
		default:
			CCSMAssert.fail("Unexpected ERole value.");
		}

		// There is one assignment entry per group, keyed by subject type GROUP and the group name,
		// so a later group with the same name overwrites it.
		permissionStore.putWithString(PermissionIndexKeyUtils.createRoleAssignmentKey(ESubjectType.GROUP, groupName),
				StorageUtils.serialize(roleAssignments));
	}

	private static void assignProjectAdminRoles(UnmigratedV45UserGroup unmigratedGroup,
			SubjectRoleAssignments roleAssignments) {
		// An old PROJECT_ADMIN group keeps the role on its own projects and additionally gets it
		// globally, plus OWNER on two scopes and the project creator role.
		assignRoleOnProjects(unmigratedGroup, roleAssignments, DefaultProjectRoles.PROJECT_ADMIN);
		roleAssignments.addGlobalProjectRole(DefaultProjectRoles.PROJECT_ADMIN);
		roleAssignments.addGlobalInstanceRole(EBasicPermissionScope.ANALYSIS_PROFILES, EBasicRole.OWNER);
		roleAssignments.addGlobalInstanceRole(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, EBasicRole.OWNER);
		roleAssignments.addGlobalRole(DefaultGlobalRoles.PROJECT_CREATOR);
	}

	private static void assignAdminRoles(SubjectRoleAssignments roleAssignments) {
		roleAssignments.addGlobalRole(DefaultGlobalRoles.INSTANCE_ADMIN);
		roleAssignments.addGlobalProjectRole(DefaultProjectRoles.PROJECT_ADMIN);
		// Iterating over all values of the enum gives OWNER on every scope, including any scope
		// added to the enum later.
		Arrays.stream(EBasicPermissionScope.values())
				.forEach(scope -> roleAssignments.addGlobalInstanceRole(scope, EBasicRole.OWNER));
	}

	private static void assignRoleOnProjects(UnmigratedV45UserGroup unmigratedGroup,
			SubjectRoleAssignments roleAssignments, ProjectRole projectRole) {
		// If the old group lists no projects, no project role is added, and for BUILD, DEVELOPER
		// and PROJECT_LEAD the stored assignment stays empty.
		unmigratedGroup.getProjects().forEach(project -> roleAssignments.addProjectRole(project, projectRole));
	}
}
