package com.melnevo.service.metrics.treemap;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.service.MelnevoServiceTestServer;

/**
 * The usage treemap of an analysed project through {@code usage-treemap} as
 * the server joins it: with no usage data uploaded, every method is unused.
 */
public class UsageTreeMapServiceTest {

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

	/** The method of the file is a leaf that was not executed; all of the code is unused. */
	@Test
	public void testUsageTreeMap() throws Exception {
		String treemap = server.call("GET", "p/p/usage-treemap/?baseline=0", "admin:admin", null).body;
		assertTrue(treemap, treemap.contains("\"unusedPercentage\":1.0")
				&& treemap.contains("\"uniformPath\":\"src/A.java\",\"methodName\":\"f\",\"state\":\"NOT_EXECUTED\""));
	}
}
