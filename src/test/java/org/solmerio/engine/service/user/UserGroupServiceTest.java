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

	/** A group sent with its name alone is stored without members and can be edited. */
	@Test
	public void testGroupWithNameAloneCanBeEdited() throws Exception {
		assertEquals(200, server.call("PUT", "user-groups/qa", "admin:admin", "{\"name\": \"qa\"}").status);
		assertEquals(200, server.call("PUT", "user-groups/qa", "admin:admin", "{\"name\": \"qa\", \"userNames\": []}").status);
		assertTrue(server.call("GET", "user-groups/qa", "admin:admin", null).body.contains("\"userNames\":[]"));
	}

	/** A role that {@code basic-roles} lists is assigned by the name listed and lets the user view the group. */
	@Test
	public void testBasicRoleAssignedByListedName() throws Exception {
		assertEquals(200, server.call("PUT", "user-groups/docs", "admin:admin", "{\"name\": \"docs\", \"userNames\": []}").status);
		String roles = server.call("GET", "basic-roles/docs?permissionScope=GROUPS", "admin:admin", null).body;
		assertTrue(roles, roles.contains("\"Viewer\""));
		assertEquals(200, server.call("PUT", "basic-roles/docs?permissionScope=GROUPS", "admin:admin", "{\"globalChange\": "
				+ "{\"addedRoles\": [], \"removedRoles\": []}, \"instanceChange\": {\"addedRoles\": [{\"subjectType\": "
				+ "\"USER\", \"subjectId\": \"alice\", \"roleName\": \"Viewer\"}], \"removedRoles\": []}}").status);
		assertEquals(200, server.call("GET", "user-groups/docs", "alice:key", null).status);
	}

	/**
	 * A basic role assigned globally through the changes object of {@code global-roles} lets the user
	 * view every group, until it is removed the same way.
	 */
	@Test
	public void testGlobalBasicRoleChangedThroughGlobalRoles() throws Exception {
		assertEquals(200, server.call("PUT", "user-groups/ops", "admin:admin", "{\"name\": \"ops\", \"userNames\": []}").status);
		String viewer = "[{\"subjectType\": \"USER\", \"subjectId\": \"alice\", \"roleName\": \"Viewer\"}]";
		String changes = "{\"globalRolesChange\": {\"addedRoles\": [], \"removedRoles\": []}, \"globalProjectRolesChange\": "
				+ "{\"addedRoles\": [], \"removedRoles\": []}, \"globalBasicRoleChangesByScope\": {\"GROUPS\": ";
		assertEquals(200, server.call("PUT", "global-roles", "admin:admin", changes + "{\"addedRoles\": " + viewer
				+ ", \"removedRoles\": []}}}").status);
		assertEquals(200, server.call("GET", "user-groups/ops", "alice:key", null).status);
		assertEquals(200, server.call("PUT", "global-roles", "admin:admin", changes + "{\"addedRoles\": [], \"removedRoles\": "
				+ viewer + "}}}").status);
		assertEquals(401, server.call("GET", "user-groups/ops", "alice:key", null).status);
	}
}
