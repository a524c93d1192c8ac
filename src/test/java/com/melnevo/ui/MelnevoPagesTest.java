package com.melnevo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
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
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.handler.ServiceMainHandler;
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
	private static Server server;

	/** The base URL of the server. */
	private static String baseUrl;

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

		server = new Server(0);
		server.setHandler(new ServiceMainHandler(provider, null, "", ServerConfiguration.defaultConfiguration(),
				new LocalLockProvider(), messageBroker));
		server.start();
		baseUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	/** Stops the server. */
	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	/** The login page and the dashboard perspective are served with the calls of their scripts. */
	@Test
	public void testLoginAndPerspectivePages() throws Exception {
		assertTrue(call("GET", "login.html", null).contains("ts.login.MelnevoLoginService.start("));
		assertTrue(call("GET", "dashboard.html", "admin:admin")
				.contains("ts.dashboard.MelnevoDashboardPerspective.start({\"versionDetails\""));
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
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		connection.setRequestMethod(method);
		if (credentials != null) {
			connection.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if (method.equals("PUT")) {
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			connection.getOutputStream().write("{\"enabled\": true}".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, connection.getResponseCode());
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
