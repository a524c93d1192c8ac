package com.melnevo.service.commits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.service.MelnevoServiceTestServer;

/**
 * The repository log of an analysed project through the repository services as
 * the server joins them: the commit that imported its file is listed, found
 * by its commit and named as the last change of the file, on the project's
 * only branch.
 */
public class RepositoryLogServicesTest {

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

	/** The import commit in the log, by its commit, as the last change of the file, on the default branch. */
	@Test
	public void testRepositoryLog() throws Exception {
		String log = server.call("GET", "p/p/repository-log-range", "admin:admin", null).body;
		Matcher commit = Pattern.compile("\"commit\":\\{\"branchName\":\"(\\w+)\",\"timestamp\":(\\d+)").matcher(log);
		assertTrue(log, commit.find() && log.contains("\"numAddedFiles\":1"));
		String branch = commit.group(1);
		String timestamp = commit.group(2);

		String listed = server.call("GET", "p/p/repository-log-list/" + branch + ":" + timestamp, "admin:admin",
				null).body;
		assertTrue(listed, listed.contains("\"revision\":\"" + timestamp + "\""));
		String lastChange = server.call("GET", "p/p/repository-log-last-change/src/A.java", "admin:admin", null).body;
		assertTrue(lastChange, lastChange.contains("\"timestamp\":" + timestamp));
		String branches = server.call("GET", "p/p/branches", "admin:admin", null).body;
		assertTrue(branches, branches.contains("\"branchNames\":[\"" + branch + "\"]"));
		assertEquals(401, server.call("GET", "p/p/repository-log-range", "alice:key", null).status);
	}
}
