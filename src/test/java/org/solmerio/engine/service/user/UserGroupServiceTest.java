package org.solmerio.engine.service.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.solmerio.engine.service.ServiceTestServer;

/**
 * Manages user groups through the {@code user-groups/} service as the server
 * joins it: the administrator creates and lists groups, a user without roles
 * may neither create nor view one.
 */
public class UserGroupServiceTest {

	/** The server. */
	private static ServiceTestServer server;

	/** Starts the server. */
	@BeforeClass
	public static void startServer() throws Exception {
		server = new ServiceTestServer();
	}

	/** Stops the server. */
	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** The administrator creates a group, owns it and sees it; a user without roles may not create one. */
	@Test
	public void testCreateAndListGroups() throws Exception {
		assertEquals(200, server.call("PUT", "user-groups/devs", "admin:admin", "{\"name\": \"devs\", \"userNames\": []}").status);
		assertTrue(server.call("GET", "user-groups/", "admin:admin", null).body.contains("devs"));
		assertEquals(200, server.call("GET", "user-groups/devs", "admin:admin", null).status);

		assertEquals(401, server.call("PUT", "user-groups/ops", "alice:key", "{\"name\": \"ops\", \"userNames\": []}").status);
		assertEquals(401, server.call("GET", "user-groups/devs", "alice:key", null).status);
		assertEquals(400, server.call("PUT", "user-groups/qa", "admin:admin", "").status);
	}
}
