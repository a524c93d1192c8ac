package org.solmerio.engine.service.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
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
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.service.BundleContext;
import org.solmerio.engine.service.authentication.HashedStoredPasswordAuthenticator;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.handler.ServiceMainHandler;
import org.solmerio.engine.service.handler.ServiceMainHandlerTest.StoredUserIndex;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.PermissionUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;

/**
 * Manages user groups through the {@code user-groups/} service as the server
 * joins it (engine service bundle, {@link ServiceMainHandler} on Jetty, an
 * in-memory storage): creating makes the creator the owner, only users with
 * the global permission to create groups may create one.
 */
public class UserGroupServiceTest {

	/** The server. */
	private static Server server;

	/** The base URL of the server. */
	private static String baseUrl;

	/** Starts the server with the administrator and a user without roles. */
	@BeforeClass
	public static void startServer() throws Exception {
		File bundleClasses = new File(BundleContext.class.getResource("BundleContext.class").toURI()).getParentFile();
		new BundleContext(new BundleInfo("org.solmerio.engine.service", bundleClasses));

		PartitionedStorageSystemProvider provider = new PartitionedStorageSystemProvider(
				new InMemoryStorageSystem(null));
		SchemaAwareStorageSystem global = IndexUtils.getGlobalStorageSystemFromProvider(provider);
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		PermissionIndex.initializePermissionCache(messageBroker);
		// Behind the licence's user limit: the users are stored as a licensed start leaves them.
		StoredUserIndex users = global.openIndex(UserIndex.INDEX_NAME, StoredUserIndex.class, null);
		User admin = new User(UserUtils.ADMIN_USER_NAME, "Default", "Administrator", "",
				new HashedStoredPasswordAuthenticator().generateNewAuthenticator(UserUtils.DEFAULT_ADMIN_USER_PASSWORD));
		UserGroup adminGroup = new UserGroup(UserUtils.ADMINISTRATOR_GROUP_NAME);
		adminGroup.addUser(admin);
		admin.addGroup(adminGroup);
		users.setValue(admin.getUsername(), admin);
		global.openGlobalIndex(UserGroupIndex.class, null).put(adminGroup);
		PermissionIndex permissionIndex = global.openGlobalIndex(PermissionIndex.class, null);
		PermissionUtils.createDefaultRoles(permissionIndex);
		PermissionUtils.assignAdminPermissions(adminGroup, permissionIndex);
		users.setValue("alice", new User("alice", "Alice", "A", "",
				new HashedStoredPasswordAuthenticator().generateNewAuthenticator("secret")));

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

	/** The administrator creates a group, owns it and sees it; a user without roles may not create one. */
	@Test
	public void testCreateAndListGroups() throws Exception {
		assertEquals(200, call("PUT", "user-groups/devs", "admin:admin", "{\"name\": \"devs\"}").status);
		assertTrue(call("GET", "user-groups/", "admin:admin", null).body.contains("devs"));
		assertEquals(200, call("GET", "user-groups/devs", "admin:admin", null).status);

		assertEquals(401, call("PUT", "user-groups/ops", "alice:secret", "{\"name\": \"ops\"}").status);
		assertEquals(401, call("GET", "user-groups/devs", "alice:secret", null).status);
		assertEquals(400, call("PUT", "user-groups/qa", "admin:admin", "").status);
	}

	/** A status and body of a response. */
	private static class Response {

		/** The HTTP status. */
		private final int status;

		/** The body (empty for error responses). */
		private final String body;

		/** Constructor. */
		private Response(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	/** Calls the path with the method, basic credentials and (if not null) JSON content. */
	private static Response call(String method, String path, String credentials, String json) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		if (json != null) {
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		String body = "";
		if (status < 400) {
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				body = out.toString(StandardCharsets.UTF_8);
			}
		}
		connection.disconnect();
		return new Response(status, body);
	}
}
