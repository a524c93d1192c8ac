/*
 * Moves the permission data from the old user-group format to role-based permissions. The default
 * role schema is written to the permissions store first. Each stored group is then read after its
 * old class names are rewritten to the intermediate V45 classes. Each group is rebuilt as a new
 * UserGroup keyed by its name, and its old role becomes a role-assignment entry in the permissions
 * store. The schema and the assignments are written as they are produced. The rebuilt groups are
 * written in one batch, and only after the Administrators group has been found.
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
 * Migrates the permission index to include information about available roles and
 * backport user roles.
 * <p>
 * Replaces the old EPermission, ERole and UserGroup classes with separate classes.
 * <p>
 * Fetches old user groups, writes them back as new user groups and assigns default roles
 * to each group based on its old role.
 */
public class MigrateVersion45PermissionIndex implements IMultiStoreMigrator {

	/** The name of the user group index. */
	private static final String USER_GROUP_INDEX_NAME = "user-groups";

	/** The name of the permission index. */
	private static final String PERMISSION_INDEX_NAME = "permissions";

	/** The intermediate class names the old classes are renamed to. */
	private static final String[] INTERMEDIATE_CLASS_NAMES = {UnmigratedV45EPermission.class.getName(),
			UnmigratedV45ERole.class.getName(), UnmigratedV45UserGroup.class.getName()};

	/** The old class names to be fetched from importer. */
	private static final String[] ORIGINAL_CLASS_NAMES = {
			"org.solmerio.engine.service.shared.data.EPermission", "org.solmerio.engine.service.shared.data.ERole",
			"org.solmerio.engine.service.shared.data.UserGroup"};

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V45;
	}

	@Override
	public Set<String> getInputStoreNames() {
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
		// Only the permissions store is wrapped for compression and string keys; the two
		// user-group stores are read and written through the plain IStore interface.
		ConvenientStore permissionStore = new ConvenientStore(new CompressingStore(outputStoresByName.get(PERMISSION_INDEX_NAME)));

		writeDefaultRoleSchema(permissionStore);
		// Loads every stored group value by listing all keys and fetching them in one call; an
		// empty store gives an empty list.
		List<byte[]> rawUnmigratedGroups = unmigratedUserGroupStore
				.get(StorageUtils.listKeys(unmigratedUserGroupStore));

		// The original and intermediate class-name arrays list matching names at the same
		// positions, so the old serialized EPermission, ERole and UserGroup data deserializes into
		// the UnmigratedV45 types. The cast assumes every stored value is a group.
		List<UnmigratedV45UserGroup> unmigratedUserGroups = CollectionUtils.mapWithException(
				rawUnmigratedGroups,
				serializedGroup -> (UnmigratedV45UserGroup)
						StorageUtils.deserialize(
								MigrationUtils.renameClasses(serializedGroup, ORIGINAL_CLASS_NAMES, INTERMEDIATE_CLASS_NAMES)
						)
		);

		migrateGroupsAndCreatePermissions(migratedUserGroupStore, permissionStore, unmigratedUserGroups);
	}

	/**
	 * Converts the user groups to the new classes, saves them and generates and saves
	 * their permissions.
	 * <p>
	 * Note that the migration fails if there is no administrators group.
	 */
	private static void migrateGroupsAndCreatePermissions(IStore migratedUserGroupStore,
			ConvenientStore permissionStore, List<UnmigratedV45UserGroup> unmigratedUserGroups)
			throws StorageException, AssertionError {

		// Collects name-bytes and serialized-group pairs so that all groups can be stored with a
		// single put after the loop.
		PairList<byte[], byte[]> rawMigratedUserGroups = new PairList<>();

		boolean foundAdministratorGroup = false;
		for (UnmigratedV45UserGroup unmigratedGroup : unmigratedUserGroups) {
			UserGroup migratedUserGroup = new UserGroup(unmigratedGroup.getName(),
					unmigratedGroup.getAuthenticationTool(), unmigratedGroup.getRemoteGroup(),
					unmigratedGroup.getRemoteServer());

			// Copy all users with their name
			Set<String> usernames = new HashSet<>(unmigratedGroup.getUserNames());
			// The administrator check compares the group name exactly and case-sensitively with
			// "Administrators"; the group's role is not examined.
			if ("Administrators".equals(migratedUserGroup.getName())) {
				foundAdministratorGroup = true;
			}
			// Each user is rebuilt from the name alone, with every other User constructor argument
			// null.
			usernames.forEach(
					unsername -> migratedUserGroup.addUser(new User(unsername, null, null, null, null))
			);

			rawMigratedUserGroups.add(
					StringUtils.stringToBytes(migratedUserGroup.getName()),
					StorageUtils.serialize(migratedUserGroup));

			// Role assignments are put per group inside the loop. They are therefore already
			// stored when the Administrators assertion below is evaluated.
			assignDefaultRoles(permissionStore, unmigratedGroup);
		}
		// Runs after every group has been converted and its roles written, but before any group is
		// stored.
		CCSMAssert.isTrue(foundAdministratorGroup, "Administrators group is missing."
				+ " Please recreate a default group with role ADMIN called 'Administrators' before backup import.");
		migratedUserGroupStore.put(rawMigratedUserGroups);
	}

	/**
	 * Builds a schema holding every changeable default project role and global role, each set with
	 * a null first argument, and stores it under the role-schema key.
	 */
	private static void writeDefaultRoleSchema(ConvenientStore permissionStore) throws StorageException {
		RoleSchema roleSchema = new RoleSchema();
		for (ProjectRole role : DefaultProjectRoles.CHANGEABLE_PROJECT_ROLES) {
			roleSchema.setProjectRole(null, role);
		}
		for (GlobalRole role : DefaultGlobalRoles.CHANGEABLE_GLOBAL_ROLES) {
			roleSchema.setGlobalRole(null, role);
		}
		permissionStore.putWithString(PermissionIndexKeyUtils.createRoleSchemaKey(), StorageUtils.serialize(roleSchema));
	}

	/** Generates new role permissions from an existing group */
	private static void assignDefaultRoles(ConvenientStore permissionStore,
			UnmigratedV45UserGroup unmigratedGroup) throws StorageException {
		String groupName = unmigratedGroup.getName();
		SubjectRoleAssignments roleAssignments = new SubjectRoleAssignments(ESubjectType.GROUP, groupName);
		// Handles all five constants of UnmigratedV45ERole. BUILD, DEVELOPER and PROJECT_LEAD map
		// to the project role of the same name on each project of the group. The default branch
		// fails for any other value.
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
				break;
		}
		// One entry per group, keyed by subject type GROUP and the group name, so two groups with
		// the same name share one key.
		permissionStore.putWithString(
				PermissionIndexKeyUtils.createRoleAssignmentKey(ESubjectType.GROUP, groupName),
				StorageUtils.serialize(roleAssignments));
	}

	/**
	 * A project administrator gets the project-admin role on the group's own projects and
	 * globally. It also becomes owner of analysis profiles and metric threshold configurations,
	 * and gets the project-creator global role.
	 */
	private static void assignProjectAdminRoles(UnmigratedV45UserGroup unmigratedGroup,
			SubjectRoleAssignments roleAssignments) {
		assignRoleOnProjects(unmigratedGroup, roleAssignments, DefaultProjectRoles.PROJECT_ADMIN);
		roleAssignments.addGlobalProjectRole(DefaultProjectRoles.PROJECT_ADMIN);
		roleAssignments.addGlobalInstanceRole(EBasicPermissionScope.ANALYSIS_PROFILES, EBasicRole.OWNER);
		roleAssignments.addGlobalInstanceRole(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, EBasicRole.OWNER);
		roleAssignments.addGlobalRole(DefaultGlobalRoles.PROJECT_CREATOR);
	}

	/**
	 * An administrator gets instance admin, global project admin, and owner on every
	 * EBasicPermissionScope value, so scopes added to that enum are included automatically.
	 */
	private static void assignAdminRoles(SubjectRoleAssignments roleAssignments) {
		roleAssignments.addGlobalRole(DefaultGlobalRoles.INSTANCE_ADMIN);
		roleAssignments.addGlobalProjectRole(DefaultProjectRoles.PROJECT_ADMIN);
		Arrays.stream(EBasicPermissionScope.values())
				.forEach(scope -> roleAssignments.addGlobalInstanceRole(scope, EBasicRole.OWNER));
	}

	private static void assignRoleOnProjects(UnmigratedV45UserGroup unmigratedGroup,
			SubjectRoleAssignments roleAssignments, ProjectRole projectRole) {
		// Adds one project-role assignment for each project of the group; a group without projects
		// receives none.
		unmigratedGroup.getProjects().forEach(project -> roleAssignments.addProjectRole(project, projectRole));
	}

}
