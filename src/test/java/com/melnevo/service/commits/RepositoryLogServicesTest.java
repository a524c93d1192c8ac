package com.melnevo.service.commits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.service.AnalysedProjectRule;

/**
 * The repository log of an analysed project through the repository services as
 * the server joins them: the commit that imported its file is listed, found
 * by its commit and named as the last change of the file, on the project's
 * only branch.
 */
public class RepositoryLogServicesTest {

	/** The server and its project. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.analysed("src/A.java",
			AnalysisTestUtils.DEAD_STORE_CLASS);

	/**
	 * The import commit in the log, also in the entries up to the head, by its commit, as the last change of the file,
	 * on the default branch.
	 */
	@Test
	public void testRepositoryLog() throws Exception {
		String log = project.getServer().call("GET", "p/p/repository-log-range", "admin:admin", null).body;
		Matcher commit = Pattern.compile("\"commit\":\\{\"branchName\":\"(\\w+)\",\"timestamp\":(\\d+)").matcher(log);
		assertTrue(log, commit.find() && log.contains("\"numAddedFiles\":1"));
		String branch = commit.group(1);
		String timestamp = commit.group(2);

		String olderThanHead = project.getServer().call("GET", "p/p/repository-log-range?endCommit=HEAD", "admin:admin",
				null).body;
		assertTrue(olderThanHead, olderThanHead.contains("\"timestamp\":" + timestamp));

		String listed = project.getServer().call("GET", "p/p/repository-log-list/" + branch + ":" + timestamp,
				"admin:admin",
				null).body;
		assertTrue(listed, listed.contains("\"revision\":\"" + timestamp + "\""));
		String lastChange = project.getServer().call("GET", "p/p/repository-log-last-change/src/A.java", "admin:admin",
				null).body;
		assertTrue(lastChange, lastChange.contains("\"timestamp\":" + timestamp));
		String branches = project.getServer().call("GET", "p/p/branches", "admin:admin", null).body;
		assertTrue(branches, branches.contains("\"branchNames\":[\"" + branch + "\"]"));
		assertEquals(401, project.getServer().call("GET", "p/p/repository-log-range", "alice:key", null).status);
	}
}
