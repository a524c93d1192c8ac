/*
 * Checks the migration of the user group index to storage version 45, where each group's single
 * built-in role becomes role assignments in a separate "permissions" store. storeOldGroups builds
 * the input by serializing the Unmigrated classes and renaming them in the bytes, so the store
 * holds what version 44 wrote. Both tests call migrate with stores keyed "user-groups" and
 * "permissions". The first test passes one group store as both input and output, so groups are
 * rewritten in place. The second gives a fresh output store to see whether anything was written
 * before the failure.
 */
package com.melnevo.index.migration.permissions_v45;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.permissions.DefaultGlobalRoles;
import org.solmerio.engine.service.permissions.DefaultProjectRoles;
import org.solmerio.engine.service.permissions.PermissionIndexKeyUtils;
import org.solmerio.engine.service.permissions.SubjectRoleAssignments;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.migration.MigrationUtils;

/** Migrates user groups stored with their built-in roles (storage version 44) to groups with role assignments. */
public class MigrateVersion45PermissionIndexTest {

	/** Returns a user group index holding the given groups as version 44 stored them. */
	private static IStore storeOldGroups(UnmigratedV45UserGroup... groups) throws Exception {
		IStore store = new InMemoryStore();
		for (UnmigratedV45UserGroup group : groups) {
			// Keys are the group names as bytes, the same keys the test later reads "devs" under.
			// The three class names are replaced pairwise by array position, and the values go in
			// uncompressed, unlike the permission entries read below.
			store.put(StringUtils.stringToBytes(group.getName()), MigrationUtils.renameClasses(
					StorageUtils.serialize(group),
					new String[] { UnmigratedV45EPermission.class.getName(), UnmigratedV45ERole.class.getName(),
							UnmigratedV45UserGroup.class.getName() },
					new String[] { "org.solmerio.engine.service.shared.data.EPermission",
							"org.solmerio.engine.service.shared.data.ERole",
							"org.solmerio.engine.service.shared.data.UserGroup" }));
		}
		return store;
	}

	/** Each group keeps its users and gets the roles of its former built-in role. */
	@Test
	public void testGroupRolesBecomeRoleAssignments() throws Exception {
		// Each group covers one mapping: DEVELOPER, with a user and the project "shop", for
		// project roles, and ADMIN, named "Administrators", for global roles.
		UnmigratedV45UserGroup developers = new UnmigratedV45UserGroup(UnmigratedV45ERole.DEVELOPER, "devs");
		developers.addUser(new User("ann", null, null, null, null));
		developers.setProjects(List.of("shop"));
		IStore groupStore = storeOldGroups(new UnmigratedV45UserGroup(UnmigratedV45ERole.ADMIN, "Administrators"),
				developers);
		IStore permissionStore = new InMemoryStore();

		// groupStore is both input and output, so the migrated group replaces the old value under
		// the same key.
		new MigrateVersion45PermissionIndex().migrate(Map.of("user-groups", groupStore),
				Map.of("user-groups", groupStore, "permissions", permissionStore));

		UserGroup migrated = (UserGroup) StorageUtils.deserialize(groupStore.get(StringUtils.stringToBytes("devs")));
		assertEquals(Set.of("ann"), migrated.getUserNames());
		// The assignments are read through CompressingStore, so the migration must write them
		// compressed, keyed by subject type and group name.
		ConvenientStore permissions = new ConvenientStore(new CompressingStore(permissionStore));
		SubjectRoleAssignments developerRoles = (SubjectRoleAssignments) StorageUtils.deserialize(permissions
				.getWithString(PermissionIndexKeyUtils.createRoleAssignmentKey(ESubjectType.GROUP, "devs")));
		// The DEVELOPER role becomes the DEVELOPER project role on each of the group's projects,
		// here only "shop", and gives no global role.
		assertEquals(Set.of(DefaultProjectRoles.DEVELOPER.getReadableName()),
				developerRoles.getProjectRoles().get("shop"));
		assertTrue(developerRoles.getGlobalRoleNames().isEmpty());
		SubjectRoleAssignments adminRoles = (SubjectRoleAssignments) StorageUtils.deserialize(permissions
				.getWithString(PermissionIndexKeyUtils.createRoleAssignmentKey(ESubjectType.GROUP, "Administrators")));
		// The ADMIN group gets the instance-admin global role and the OWNER role on analysis
		// profiles.
		assertEquals(Set.of(DefaultGlobalRoles.INSTANCE_ADMIN.getReadableName()), adminRoles.getGlobalRoleNames());
		assertEquals(Set.of(EBasicRole.OWNER.getReadableName()),
				adminRoles.getGlobalInstanceRoles(EBasicPermissionScope.ANALYSIS_PROFILES));
	}

	/** Without an administrators group the migration fails and writes no group. */
	@Test
	public void testMissingAdministratorsGroupFails() throws Exception {
		// Only a BUILD group named "ci" exists, so there is no "Administrators" group.
		IStore groupStore = storeOldGroups(new UnmigratedV45UserGroup(UnmigratedV45ERole.BUILD, "ci"));
		IStore outputGroupStore = new InMemoryStore();
		try {
			new MigrateVersion45PermissionIndex().migrate(Map.of("user-groups", groupStore),
					Map.of("user-groups", outputGroupStore, "permissions", new InMemoryStore()));
		} catch (AssertionError e) {
			// The AssertionError is the expected outcome, and the empty output store shows no
			// group was written before it.
			assertTrue(StorageUtils.listKeys(outputGroupStore).isEmpty());
			return;
		}
		// fail sits after the try, so its own AssertionError isn't caught by the catch above.
		fail("The migration did not fail.");
	}
}
