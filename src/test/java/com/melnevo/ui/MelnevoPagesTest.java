package com.melnevo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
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
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserUtils;

import com.melnevo.core.authenticate.github.GitHubAuthenticator;
import com.melnevo.index.LocalHttpServer;

/**
 * Serves the pages of the UI through the service handler, with the bundles
 * loaded as the starter loads them: the login page to anyone, a perspective
 * page with its context to a logged-in user, and the landing page with the
 * registration link on the login page; the login with GitHub that the login page offers, the servers of the login
 * tools and the default avatar.
 */
public class MelnevoPagesTest {

	/** The system property of the feature toggle that enables the landing page. */
	private static final String LANDING_PAGE_TOGGLE = "com.melnevo.feature-toggle.ENABLE_DEMO_LANDING_PAGE";

	/** The server. */
	private static ServiceTestServer server;

	/** A GitHub Enterprise server: the OAuth code "c" gives the token "t", whose API user is octocat. */
	@Rule
	public LocalHttpServer gitHub = new LocalHttpServer("/", exchange -> {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/login/oauth/access_token")) {
			LocalHttpServer.send(exchange, 200, "{\"access_token\": \"t\"}");
		} else if (path.equals("/api/v3/user")
				&& "token t".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			LocalHttpServer.send(exchange, 200, "{\"login\": \"octocat\", \"name\": \"Mona Octocat\"}");
		} else {
			LocalHttpServer.send(exchange, 404, "");
		}
	});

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
	 * that the perspective loads holds its entry point, as does the audit perspective's script.
	 */
	@Test
	public void testLoginAndPerspectivePages() throws Exception {
		assertTrue(call("GET", "login.html", null).contains("ts.login.MelnevoLoginService.start("));
		String page = call("GET", "dashboard.html", "admin:admin");
		assertTrue(page.contains("ts.dashboard.MelnevoDashboardPerspective.start({\"versionDetails\""));
		String script = page.replaceFirst("(?s).*<script type=\"text/javascript\" src=\"(javascripts/[^\"]+)\".*", "$1");
		assertTrue(call("GET", script, null).contains("goog.exportSymbol(\"ts.dashboard.MelnevoDashboardPerspective.start\""));
		assertTrue(call("GET", "javascripts/audit.js", null).contains(
				"goog.exportSymbol(\"" + EMelnevoPerspective.AUDIT.getJavaScriptEntryPoint() + ".start\""));
	}

	/**
	 * The compiled scripts ask the services for what they read and show what they answer: the issues with the details
	 * of each, the hits and hit count of the search, the audit exports in a language (as a script reads them), the
	 * backup with what it includes. Also the assignee of each task, the components that each architecture policy joins
	 * and all reviews by their ids, and the test gaps against the coverage of all partitions.
	 */
	@Test
	public void testPageScriptsReadTheServices() throws Exception {
		String issues = call("GET", "javascripts/issues.js", null);
		assertTrue(issues.contains("/issues/") && issues.contains("issue[\"subject\"]"));
		assertTrue(call("GET", "javascripts/search.js", null).contains("results[1] || 0) + \" hits, page \""));
		assertTrue(call("GET", "javascripts/audit.js", null).contains(
				"UI.call(\"p/\" + project + \"/latex-table-single-export?tableTypes\\x3d\" + table + \"\\x26language\\x3d"));
		String admin = call("GET", "javascripts/admin.js", null);
		assertTrue(admin.contains("\"name\":\"include-global\"") && admin.contains("\"name\":\"include-project\""));
		assertTrue(call("GET", "javascripts/tasks.js", null).contains("task[\"assignee\"]"));
		assertTrue(call("GET", "javascripts/architecture.js", null).contains("policy[\"from\"], policy[\"to\"]"));
		String reviews = call("GET", "javascripts/reviews.js", null);
		assertTrue(reviews.contains("?showAllReviews") && reviews.contains("review[\"permaId\"][\"id\"]"));
		assertTrue(call("GET", "javascripts/tests.js", null).contains("/tga-table/\" + path + \"?allPartitions\\x3dtrue"));
	}

	/** Two scripts are served with the hashes of their own contents as entity tags, so neither is cached as the other. */
	@Test
	public void testScriptsHaveTheirOwnEntityTags() throws Exception {
		String tasksTag = new URL(server.getBaseUrl() + "javascripts/tasks.js").openConnection().getHeaderField("ETag");
		String auditTag = new URL(server.getBaseUrl() + "javascripts/audit.js").openConnection().getHeaderField("ETag");
		assertTrue(tasksTag + " " + auditTag, tasksTag != null && auditTag != null && !tasksTag.equals(auditTag));
	}

	/** A browser without a session that opens a perspective is sent to the login page, not asked for a password. */
	@Test
	public void testPerspectiveWithoutSessionRedirectsToLogin() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "dashboard.html")
				.openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		assertEquals(303, connection.getResponseCode());
		assertTrue(connection.getHeaderField("Location").endsWith("/login.html"));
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

	/**
	 * A user of the configured GitHub Enterprise server logs in through {@code github-oauth}, which redirects to the
	 * target with the session of the user.
	 */
	@Test
	public void testLoginWithGitHubEnterprise() throws Exception {
		IndexUtils.getGlobalStorageSystemFromProvider(server.storage)
				.openIndex(UserIndex.INDEX_NAME, ServiceTestServer.StoredUserIndex.class, null)
				.setValue("octocat", new User("octocat", "Mona", "Octocat", "", GitHubAuthenticator.IDENTIFIER));
		assertEquals(200, server.call("PUT", "options/server?name=auth.github.application", "admin:admin",
				"{\"serverUrl\": \"" + gitHub.url("") + "\", \"clientId\": \"id\", \"clientSecret\": \"s\"}").status);
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		try {
			assertEquals("[]", server.call("GET", "github-oauth?code=c&state=projects", null, null).body.trim());
		} finally {
			CookieHandler.setDefault(null);
		}
	}

	/** The servers of Crowd and of GitHub (organizations) are listed. */
	@Test
	public void testCrowdAndGitHubServerLists() throws Exception {
		server.call("PUT", "options/server?name=auth.github/org", "admin:admin", "{\"organization\": \"acme\"}");
		assertEquals("[\"org\"]", server.call("GET", "list-authentication-servers?server-type=GITHUB", "admin:admin",
				null).body.trim());
		assertEquals("[]", server.call("GET", "list-authentication-servers?server-type=CROWD", "admin:admin",
				null).body.trim());
	}

	/** The default avatar is JPEG data, as its content type says. */
	@Test
	public void testDefaultAvatarIsJpeg() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "avatars/admin?size=small")
				.openConnection();
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
		assertEquals("image/jpeg", connection.getContentType());
		try (InputStream in = connection.getInputStream()) {
			byte[] avatar = in.readAllBytes();
			assertEquals(0xFFD8, ((avatar[0] & 0xFF) << 8) | (avatar[1] & 0xFF));
		}
	}

	/** An avatar asked for without a size is the original image. */
	@Test
	public void testAvatarWithoutSize() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "avatars/admin").openConnection();
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
		assertEquals(200, connection.getResponseCode());
		assertEquals("image/jpeg", connection.getContentType());
	}

	/** An avatar form without the image part is answered with the service's own message. */
	@Test
	public void testAvatarFormWithoutImage() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "avatars/admin").openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		connection.setDoOutput(true);
		connection.getOutputStream().write(("--b\r\nContent-Disposition: form-data; name=\"redirectToAdminPage\"\r\n\r\n"
				+ "false\r\n--b--\r\n").getBytes(StandardCharsets.UTF_8));
		assertEquals(500, connection.getResponseCode());
		try (InputStream in = connection.getErrorStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("No valid image file upload given"));
		}
	}
}
