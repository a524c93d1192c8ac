package com.melnevo.service.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.ClassRule;
import org.junit.Test;

import com.melnevo.service.AnalysedProjectRule;

/**
 * Dashboards through the dashboard services as the server joins them: the
 * administrator creates, edits, exports, imports and deletes a dashboard, whose
 * changes stand in its history, and creates one from a template; a user without
 * roles may not read the administrator's dashboard.
 */
public class DashboardServicesTest {

	/** The server. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.serverOnly();

	/** Returns the JSON of a dashboard of the administrator with the widget JSON. */
	private static String dashboard(String name, String descriptorJson) {
		return "{\"name\": \"" + name + "\", \"owner\": \"admin\", \"descriptorJSON\": \""
				+ descriptorJson.replace("\"", "\\\"") + "\"}";
	}

	/**
	 * A dashboard is created and changed; both versions stand in its history,
	 * the last one is read; a user without roles is refused; it is deleted.
	 */
	@Test
	public void testDashboardsAndHistory() throws Exception {
		assertEquals(200, project.getServer().call("PUT", "dashboards/admin/Overview", "admin:admin",
				dashboard("Overview", "{\"widgets\": 1}")).status);
		Thread.sleep(5);
		assertEquals(200, project.getServer().call("PUT", "dashboards/admin/Overview", "admin:admin",
				dashboard("Overview", "{\"widgets\": 2}")).status);
		String stored = project.getServer().call("GET", "dashboards/admin/Overview", "admin:admin", null).body;
		assertTrue(stored, stored.contains("widgets\\\": 2"));
		String history = project.getServer().call("GET", "dashboard-history/admin/Overview", "admin:admin", null).body;
		assertTrue(history, history.contains("widgets\\\": 1") && history.contains("widgets\\\": 2"));
		assertTrue(project.getServer().call("GET", "dashboards/admin/Overview", "alice:key", null).status >= 400);

		assertEquals(200, project.getServer().call("DELETE", "dashboards/admin/Overview", "admin:admin", null).status);
		assertEquals(400, project.getServer().call("GET", "dashboards/admin/Overview", "admin:admin", null).status);
	}

	/** An exported dashboard file is imported again after the dashboard was deleted. */
	@Test
	public void testExportAndImport() throws Exception {
		assertEquals(200, project.getServer().call("PUT", "dashboards/admin/Team", "admin:admin",
				dashboard("Team", "{\"title\": \"team\"}")).status);
		String file = project.getServer().call("GET", "dashboard-export/admin/Team.tsdashboard", "admin:admin",
				null).body;
		assertTrue(file, file.contains("team"));
		assertEquals(200, project.getServer().call("DELETE", "dashboards/admin/Team", "admin:admin", null).status);

		assertEquals(200, upload("dashboard-export", "dashboardDescriptor", "Team.tsdashboard",
				file.getBytes(StandardCharsets.UTF_8)));
		String imported = project.getServer().call("GET", "dashboards/admin/Team", "admin:admin", null).body;
		assertTrue(imported, imported.contains("team"));
	}

	/**
	 * A dashboard made from a template gets the project of the request where the
	 * template was made from a dashboard of another project.
	 */
	@Test
	public void testDashboardFromTemplate() throws Exception {
		assertEquals(200, project.getServer().call("PUT", "dashboard-templates/admin/Quality", "admin:admin",
				dashboard("Quality", "{\"project\": \"old\", \"path\": \"src/\"}")).status);
		String created = project.getServer().call("GET", "dashboard-template-import?template=admin/Quality&project=shop"
				+ "&dashboardname=Shop&path=lib/", "admin:admin", null).body;
		assertEquals(URLEncoder.encode("admin/Shop", StandardCharsets.UTF_8), created);
		String dashboard = project.getServer().call("GET", "dashboards/admin/Shop", "admin:admin", null).body;
		assertTrue(dashboard, dashboard.contains("\\\"project\\\": \\\"shop\\\"") && dashboard.contains("lib/"));
	}

	/** Posts the content as a file of a multipart form as the administrator; returns the status. */
	private static int upload(String path, String parameter, String fileName, byte[] content) throws Exception {
		return project.getServer().upload("POST", path, "admin:admin", parameter, fileName, content).status;
	}
}
