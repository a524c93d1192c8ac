package com.melnevo.service.dashboard.widgets;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.service.MelnevoServiceTestServer;

/**
 * The commit activity of an analysed project through the dashboard widget
 * services as the server joins them.
 */
public class DashboardWidgetServicesTest {

	/** The folder read by the connector. */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** The server. */
	private static MelnevoServiceTestServer server;

	/** Starts the server and analyses the project. */
	@BeforeClass
	public static void analyseProject() throws Exception {
		AnalysisTestUtils.writeFile(folder.getRoot(), "src/A.java", AnalysisTestUtils.DEAD_STORE_CLASS);
		server = MelnevoServiceTestServer.analyseProject(folder.getRoot());
	}

	/** Stops the server. */
	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** The commit chart of the file lists the commit that imported it under its author. */
	@Test
	public void testCommitChart() throws Exception {
		String chart = server.call("GET", "p/p/commit-chart/?path=src/A.java&baseline=0", "admin:admin", null).body;
		assertTrue(chart, chart.contains("\"authorCommits\":[{\"fullName\":\"Melnevo import\",\"commits\":[{")
				&& chart.contains("\"numAddedFiles\":1"));
	}
}
