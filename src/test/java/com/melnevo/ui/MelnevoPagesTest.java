package com.melnevo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.bundle.BundlesConfiguration;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.service.ServiceTestServer;
import org.solmerio.engine.service.authentication.HashedStoredPasswordAuthenticator;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.user.UserUtils;

/**
 * Serves the pages of the UI through the service handler, with the bundles
 * loaded as the starter loads them: the login page to anyone, a perspective
 * page with its context to a logged-in user, and the landing page with the
 * registration link on the login page.
 */
public class MelnevoPagesTest {

	/** The system property of the feature toggle that enables the landing page. */
	private static final String LANDING_PAGE_TOGGLE = "com.melnevo.feature-toggle.ENABLE_DEMO_LANDING_PAGE";

	/** The server. */
	private static ServiceTestServer server;

	/**
	 * Loads the bundles, the landing page's with its feature toggle, and starts the server with the administrator.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		System.setProperty(LANDING_PAGE_TOGGLE, "true");
		try {
			for (BundleInfo bundleInfo : new BundlesConfiguration().getBundles()) {
				Class.forName(bundleInfo.getId() + "." + BundlesConfiguration.BUNDLE_CONTEXT_CLASS_NAME)
						.getConstructor(BundleInfo.class).newInstance(bundleInfo);
			}
		} finally {
			System.clearProperty(LANDING_PAGE_TOGGLE);
		}
		PartitionedStorageSystemProvider provider = new PartitionedStorageSystemProvider(
				new InMemoryStorageSystem(null));
		SchemaAwareStorageSystem global = IndexUtils.getGlobalStorageSystemFromProvider(provider);
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		PermissionIndex.initializePermissionCache(messageBroker);
		// Behind the licence's user limit: the administrator is stored as a licensed start leaves it.
		ServiceTestServer.storeAdministrator(global,
				new HashedStoredPasswordAuthenticator().generateNewAuthenticator(UserUtils.DEFAULT_ADMIN_USER_PASSWORD));
		UserUtils.createDefaultAdminToken(global);

		server = new ServiceTestServer(provider, new LocalLockProvider(), messageBroker, null);
	}

	/** Stops the server. */
	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * The login page and the dashboard perspective are served with the calls of their scripts, and the compiled script
	 * that the perspective loads holds its entry point.
	 */
	@Test
	public void testLoginAndPerspectivePages() throws Exception {
		assertTrue(call("GET", "login.html", null).contains("ts.login.MelnevoLoginService.start("));
		String page = call("GET", "dashboard.html", "admin:admin");
		assertTrue(page.contains("ts.dashboard.MelnevoDashboardPerspective.start({\"versionDetails\""));
		String script = page.replaceFirst("(?s).*<script type=\"text/javascript\" src=\"(javascripts/[^\"]+)\".*", "$1");
		assertTrue(call("GET", script, null).contains("goog.exportSymbol(\"ts.dashboard.MelnevoDashboardPerspective.start\""));
	}

	/** Once registration is enabled, the login page links to the landing page, which is served. */
	@Test
	public void testLandingPageAndRegistrationLink() throws Exception {
		assertFalse(call("GET", "login.html", null).contains("landing.html#registration//"));
		call("PUT", "options/server?name=registration.options", "admin:admin");
		assertTrue(call("GET", "login.html", null).contains("landing.html#registration//"));
		assertTrue(call("GET", "landing.html", null).contains("ts.landing.MelnevoLandingService.start("));
	}

	/**
	 * Calls the path with the basic authentication credentials (may be null), a PUT with registration enabled, and
	 * returns the answer.
	 */
	private static String call(String method, String path, String credentials) throws Exception {
		ServiceTestServer.Response response = server.call(method, path, credentials,
				method.equals("PUT") ? "{\"enabled\": true}" : null);
		assertEquals(200, response.status);
		return response.body;
	}
}
