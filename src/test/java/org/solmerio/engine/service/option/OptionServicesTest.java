package org.solmerio.engine.service.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.service.ServiceTestServer;

/**
 * Server options and external credentials through the {@code options} and
 * {@code external-credentials} services as the server joins them: the
 * administrator sets and reads them, a user without roles is refused, stored
 * passwords never go back to a client.
 */
public class OptionServicesTest {

	/** The server. */
	private static ServiceTestServer server;

	/** Starts the server with no projects. */
	@BeforeClass
	public static void startServer() throws Exception {
		LocalLockProvider lockProvider = new LocalLockProvider();
		server = new ServiceTestServer(new PartitionedStorageSystemProvider(new InMemoryStorageSystem(lockProvider)),
				lockProvider, new LocalMessageBroker());
	}

	/** Stops the server. */
	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** A server option is stored and read back; unknown options are bad requests. */
	@Test
	public void testServerOptions() throws Exception {
		assertEquals("success", server.call("PUT", "options/server?name=admin.contact", "admin:admin",
				"{\"adminContactUrl\": \"mailto:admin@example.org\"}").body.replace("\"", ""));
		ServiceTestServer.Response option = server.call("GET", "options/server?name=admin.contact", "admin:admin", null);
		assertTrue(option.body, option.body.contains("mailto:admin@example.org"));
		assertTrue(server.call("GET", "options/server", "admin:admin", null).body.contains("mailto:admin@example.org"));
		assertEquals(400, server.call("PUT", "options/server?name=no.such.option", "admin:admin", "{}").status);
		assertEquals(401, server.call("PUT", "options/server?name=admin.contact", "alice:key",
				"{\"adminContactUrl\": \"x\"}").status);
	}

	/**
	 * External credentials are created, listed without their password and
	 * deleted; a user without roles sees none of them.
	 */
	@Test
	public void testExternalCredentials() throws Exception {
		String account = "{\"credentialsName\": \"git\", \"uri\": \"http://localhost/repo\", \"username\": \"bob\", "
				+ "\"password\": \"s3cret\"}";
		assertEquals(200, server.call("PUT", "external-credentials/git", "admin:admin", account).status);
		ServiceTestServer.Response stored = server.call("GET", "external-credentials/git", "admin:admin", null);
		assertTrue(stored.body, stored.body.contains("http://localhost/repo") && stored.body.contains("bob"));
		assertFalse(stored.body, stored.body.contains("s3cret"));
		assertFalse(server.call("GET", "external-credentials", "alice:key", null).body.contains("git"));
		String accounts = server.call("GET", "account-options", "admin:admin", null).body;
		assertTrue(accounts, accounts.contains("account.credentials/git") && !accounts.contains("s3cret"));
		assertEquals(400, server.call("PUT", "external-credentials/other", "admin:admin",
				"{\"credentialsName\": \"other\", \"uri\": \"\"}").status);

		assertEquals(200, server.call("DELETE", "external-credentials/git", "admin:admin", null).status);
		assertFalse(server.call("GET", "external-credentials", "admin:admin", null).body.contains("git"));
	}

	/**
	 * An account edited with the empty password that its read answered keeps its stored password.
	 */
	@Test
	public void testEditKeepsStoredPassword() throws Exception {
		assertEquals(200, server.call("PUT", "external-credentials/svn", "admin:admin", "{\"credentialsName\": \"svn\", "
				+ "\"uri\": \"http://localhost/svn\", \"username\": \"bob\", \"password\": \"s3cret\"}").status);
		assertEquals(200, server.call("PUT", "external-credentials/svn", "admin:admin", "{\"credentialsName\": \"svn\", "
				+ "\"uri\": \"http://localhost/svn2\", \"username\": \"bob\", \"password\": \"\"}").status);
		assertEquals("s3cret", IndexUtils.openExternalCredentialsIndex(IndexUtils.getGlobalPartition(server.storage))
				.getExternalCredentials("svn").password);
		assertTrue(server.call("GET", "external-credentials/svn", "admin:admin", null).body.contains("svn2"));
	}
}
