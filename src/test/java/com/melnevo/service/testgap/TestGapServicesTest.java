package com.melnevo.service.testgap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.solmerio.engine.service.ServiceTestServer;

import com.melnevo.service.AnalysedProjectRule;

/**
 * The test gap of an analysed project, as the server joins it: a project with a
 * file-system connector on a folder with one Java file is created through
 * {@code create-project} and analysed by the workers; with no coverage uploaded,
 * its one method is an untested addition to the test gap services.
 */
public class TestGapServicesTest {

	/** The server and the analysed project. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.analysed("src/A.java",
			"public class A {\n\tpublic int f(int x) {\n\t\treturn x + 1;\n\t}\n}\n");

	/**
	 * The method added since the baseline and never tested is one test gap of the file and of its
	 * folder; the baseline is required.
	 */
	@Test
	public void testTable() throws Exception {
		String table = call("tga-table/src?baseline=0").body;
		assertTrue(table, table.contains("\"relativePath\":\"A.java\""));
		assertTrue(table, table.contains("\"value\":1,\"figure\":\"NUMER_OF_TEST_GAPS\""));
		assertEquals(400, project.getServer().call("GET", "p/p/tga-table/src", "admin:admin", null).status);
	}

	/** The treemap of the project has the untested method as a leaf, with its region. */
	@Test
	public void testTreeMap() throws Exception {
		ServiceTestServer.Response treemap = call("tga-treemap/src?baseline=0&width=100&height=100");
		assertEquals(200, treemap.status);
		assertTrue(treemap.body, treemap.body.contains("\"stateCounter\":{\"UNTESTED_ADDITION\":1}"));
		assertTrue(treemap.body, treemap.body.contains(
				"\"uniformPath\":\"src/A.java\",\"methodName\":\"f\",\"state\":\"UNTESTED_ADDITION\",\"start\":18,\"end\":57"));
	}

	/** The trend starts at the baseline with no method and counts the untested addition after the analysis. */
	@Test
	public void testTrend() throws Exception {
		ServiceTestServer.Response trend = call("tga-trend/src?baseline=0");
		assertEquals(200, trend.status);
		assertTrue(trend.body, trend.body.startsWith("[{\"timestamp\":0,\"values\":[0,0,0,0]}"));
		assertTrue(trend.body, trend.body.endsWith("\"values\":[0,0,1,0]}]"));
	}

	/**
	 * The history of the method has its addition, by the commit that analysed the file; a region that
	 * is no method is a bad request.
	 */
	@Test
	public void testMethodHistory() throws Exception {
		ServiceTestServer.Response history = call("method-history/src/A.java?startOffset=18&endOffset=57");
		assertEquals(200, history.status);
		assertTrue(history.body, history.body.contains("\"methodName\":\"f\""));
		assertTrue(history.body, history.body.contains("\"methodChangeType\":\"ADDED\""));
		assertEquals(400, project.getServer().call("GET", "p/p/method-history/src/A.java?startOffset=0&endOffset=5",
				"admin:admin",
				null).status);
	}

	/** The test-wise coverage of a file that no test upload covers maps no line to tests. */
	@Test
	public void testTestwiseCoverage() throws Exception {
		ServiceTestServer.Response coverage = call("testwise-coverage/src/A.java");
		assertEquals(200, coverage.status);
		assertEquals("{}", coverage.body);
	}

	/** The share of the changed methods that are test gaps is the whole, as the one method is untested. */
	@Test
	public void testPercentage() throws Exception {
		assertEquals("1.0", call("tga-percentage/src?baseline=0").body);
	}

	/** The CSV download of the test gaps has its header and one row for the method. */
	@Test
	public void testCsv() throws Exception {
		assertEquals("Uniform Path;Method Name;Method Region;Test State\nsrc/A.java;f;[18-57];Untested addition\n",
				call("tga-csv/src?baseline=0").body);
	}

	/** Calls the project service path as the administrator once the test gap of the file is there. */
	private static ServiceTestServer.Response call(String path) throws Exception {
		for (int i = 0; i < 240 && !project.getServer().call("GET", "p/p/tga-table/src?baseline=0", "admin:admin",
				null).body
				.contains("UNTESTED_ADDITION\":1"); i++) {
			Thread.sleep(500);
		}
		return project.getServer().call("GET", "p/p/" + path, "admin:admin", null);
	}
}
