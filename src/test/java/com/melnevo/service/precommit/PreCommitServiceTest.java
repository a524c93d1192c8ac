package com.melnevo.service.precommit;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.index.precommit.PreCommitLimitsOption;
import com.melnevo.service.AnalysedProjectRule;

/**
 * An IDE uploads changed files for a pre-commit analysis through
 * {@code pre-commit} as the server joins it: the workers analyse them on the
 * user's pre-commit branch, and the findings they add are answered.
 */
public class PreCommitServiceTest {

	/** The server and its project. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.analysed("src/A.java",
			AnalysisTestUtils.DEAD_STORE_CLASS);

	/**
	 * A changed file with a second dead store gives its finding as added; a second upload, after
	 * the minimum time between two uploads, rolls the first back and gives its own finding, and
	 * no upload is answered before its analysis is done.
	 */
	@Test
	public void testPreCommitAnalysis() throws Exception {
		String lastChange = project.getServer().call("GET", "p/p/repository-log-last-change/src/A.java", "admin:admin",
				null).body;
		Matcher commit = Pattern.compile("\"branchName\":\"(\\w+)\",\"timestamp\":(\\d+)").matcher(lastChange);
		assertTrue(lastChange, commit.find());
		for (String variable : new String[] { "z", "w" }) {
			String changed = AnalysisTestUtils.DEAD_STORE_CLASS.replace("}\n}\n", "}\n\tpublic int g(int x) {\n\t\tint "
					+ variable + " = x;\n\t\t" + variable + " = 3;\n\t\treturn " + variable + ";\n\t}\n}\n");
			String upload = "{\"uniformPathToContentMap\": {\"src/A.java\": \""
					+ changed.replace("\n", "\\n").replace("\t", "\\t") + "\"}, \"deletedUniformPaths\": []}";
			String branch = project.getServer().call("PUT", "p/p/pre-commit/" + commit.group(1) + ":" + commit.group(2),
					"admin:admin", upload).body;
			assertTrue(branch, branch.contains("admin"));

			String delta = "null";
			for (int i = 0; i < 1200 && delta.trim().equals("null"); i++) {
				Thread.sleep(100);
				delta = project.getServer().call("GET", "p/p/pre-commit", "admin:admin", null).body;
			}
			assertTrue(delta, delta.contains("variable '" + variable + "' is never read"));
			// the next upload waits for the minimum time between two pre-commits of a user
			Thread.sleep(new PreCommitLimitsOption().timeLimit * 1000L);
		}
	}
}
