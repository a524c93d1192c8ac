/*
 * Checks that the admin perspective refuses a user without roles and lets an administrator
 * through. The test first registers the schemas of the user group, permission and project indexes,
 * builds global storage over an in-memory storage system, initializes the permission cache and
 * stores an administrator. Only after that does it open pages. The helper builds
 * ServicePermissions for a user from the three global indexes and hands them to a fresh page
 * through a proxied service info.
 */
package com.melnevo.ui.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.service.ServiceTestServer;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;

/** The admin perspective opens for administrators only. */
public class MelnevoAdminPerspectiveTest {

	/** A user without roles is refused with "forbidden"; an administrator passes the check. */
	@Test
	public void testOnlyAdministratorsMayOpen() throws Exception {
		// The three schemas are registered before the helper opens any index of these classes from
		// the global storage.
		GlobalSchemaRegistry.getInstance().registerIndex(UserGroupIndex.INDEX_NAME, UserGroupIndex.class);
		GlobalSchemaRegistry.getInstance().registerIndex("permissions", PermissionIndex.class);
		GlobalSchemaRegistry.getInstance().registerIndex(ProjectIndex.NAME, ProjectIndex.class);
		// Every index used below comes from this one provider, which wraps a storage system held
		// in memory.
		PartitionedStorageSystemProvider provider = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(null));
		SchemaAwareStorageSystem global = IndexUtils.getGlobalStorageSystemFromProvider(provider);
		// The permission cache is set up on a local broker before any permission is checked.
		PermissionIndex.initializePermissionCache(new LocalMessageBroker());
		// The returned administrator is kept to open the page a second time at the end of the
		// test.
		User admin = ServiceTestServer.storeAdministrator(global, "");

		// Alice is constructed here and never stored in the global storage, so she holds no roles
		// there.
		MelnevoAdminPerspective page = open(new User("alice", "Alice", "A", "", ""), global);
		// A GET query with an empty path, empty parameters and no body is enough to reach the
		// permission check.
		HttpResult result = page.process(new HttpQuery(EHttpMethod.GET, "", null, null, new HashMap<>(), null,
				Collections.emptyList()));
		// 403 is the HTTP status Forbidden.
		assertEquals(403, result.getStatusCode());
		// The administrator is checked through hasPermissions directly, without processing a
		// request.
		assertTrue(open(admin, global).hasPermissions());
	}

	/** Returns the admin page initialized for the user. */
	private MelnevoAdminPerspective open(User user, SchemaAwareStorageSystem global) throws Exception {
		// Each permission object reads the three global indexes of the shared storage, so the
		// administrator stored by the test is visible to it.
		ServicePermissions permissions = new ServicePermissions(user, null,
				global.openGlobalIndex(UserGroupIndex.class, null), global.openGlobalIndex(ProjectIndex.class, null),
				global.openGlobalIndex(PermissionIndex.class, null));
		// The proxy's handler ignores the method and its arguments and returns the permissions for
		// every call on the service info.
		MelnevoAdminPerspective page = new MelnevoAdminPerspective();
		// the page reads only the permissions of the service info
		page.init((ISolmeRioServiceInfo) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ISolmeRioServiceInfo.class }, (proxy, method, arguments) -> permissions));
		return page;
	}
}
