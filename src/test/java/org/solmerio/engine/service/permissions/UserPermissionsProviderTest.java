package org.solmerio.engine.service.permissions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.service.ServiceTestServer;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EConfigurationFeature;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

/**
 * The permissions of a user as the server builds them for each request
 * ({@link ServicePermissions} through {@link UserPermissionsProvider}): the
 * union of the roles of the user and its groups, and the configuration
 * features they imply.
 */
public class UserPermissionsProviderTest {

	/** The permission index. */
	private PermissionIndex permissionIndex;

	/** The provider under test. */
	private UserPermissionsProvider provider;

	/** The global storage. */
	private SchemaAwareStorageSystem global;

	/** Stores the administrator (in the administrators group) and alice without roles. */
	@Before
	public void setUp() throws Exception {
		global = IndexUtils.getGlobalStorageSystemFromProvider(
				new PartitionedStorageSystemProvider(new InMemoryStorageSystem(null)));
		PermissionIndex.initializePermissionCache(new LocalMessageBroker());
		PermissionIndex.invalidatePermissionCache("new storage");
		ServiceTestServer.storeUsers(global);
		permissionIndex = global.openGlobalIndex(PermissionIndex.class, null);
		provider = new UserPermissionsProvider(global.openGlobalIndex(UserGroupIndex.class, null), permissionIndex);
	}

	/** A user without roles sees only its own user; a project role grants that project alone. */
	@Test
	public void testUserWithAndWithoutProjectRoles() throws Exception {
		User alice = getUser("alice");
		UserPermissions without = provider.getOrCreateCachedUserPermissions(alice);
		assertFalse(without.hasProjectPermission("proj", EProjectPermission.VIEW));
		assertFalse(without.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_PROJECTS));
		assertTrue(without.hasBasicPermission(EBasicPermissionScope.USERS, "alice", EBasicPermission.VIEW));
		assertFalse(without.hasBasicPermission(EBasicPermissionScope.USERS, "admin", EBasicPermission.VIEW));

		permissionIndex.makeProjectAdmin(alice, new ProjectInfo("proj", "proj"));
		UserPermissions with = provider.getOrCreateCachedUserPermissions(alice);
		assertTrue(with.hasProjectPermission("proj", EProjectPermission.EDIT));
		assertFalse(with.hasProjectPermission("other", EProjectPermission.VIEW));
		assertTrue(with.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_PROJECTS));
		assertFalse(with.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_GROUPS));
	}

	/**
	 * The roles of a group count for its members, with the features they imply;
	 * an anonymous user has no permissions.
	 */
	@Test
	public void testGroupRolesAndAnonymousUser() throws Exception {
		UserPermissions admin = provider.getOrCreateCachedUserPermissions(getUser("admin"));
		assertTrue(admin.hasGlobalPermission(EGlobalPermission.CREATE_PROJECTS));
		assertTrue(admin.hasProjectPermission("any", EProjectPermission.VIEW));
		assertTrue(admin.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_USERS));
		assertTrue(admin.mayAccessConfigurationFeature(EConfigurationFeature.CONFIGURE_EXTERNAL_CREDENTIALS));

		UserPermissions anonymous = provider.getOrCreateCachedUserPermissions(null);
		assertFalse(anonymous.hasProjectPermission("any", EProjectPermission.VIEW));
		assertFalse(anonymous.hasGlobalPermission(EGlobalPermission.CREATE_PROJECTS));
	}

	/** Returns the stored user. */
	private User getUser(String name) throws Exception {
		return global.openIndex(UserIndex.INDEX_NAME, ServiceTestServer.StoredUserIndex.class, null).getValue(name);
	}
}
