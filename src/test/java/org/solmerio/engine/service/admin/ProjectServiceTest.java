package org.solmerio.engine.service.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.solmerio.engine.service.ServiceTestServer;

/**
 * Lists and reads projects through the {@code projects} service as the server
 * joins it: each user sees only the projects they may view.
 */
public class ProjectServiceTest {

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

	/** The administrator sees the project, a user without roles sees none; unknown projects are not found. */
	@Test
	public void testListAndReadProjects() throws Exception {
		assertTrue(server.call("GET", "projects", "admin:admin", null).body.contains("\"proj\""));
		assertEquals(200, server.call("GET", "projects/proj", "admin:admin", null).status);
		assertEquals(404, server.call("GET", "projects/other", "admin:admin", null).status);

		assertEquals("[]", server.call("GET", "projects", "alice:key", null).body.trim());
		assertEquals(404, server.call("GET", "projects/proj", "alice:key", null).status);
	}
}
