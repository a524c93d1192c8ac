package com.melnevo.index.external.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.ClassRule;
import org.junit.Test;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.service.AnalysedProjectRule;

/** Reports uploaded through {@code external-report} are integrated into the project's indexes. */
public class IntegrateImportedAnalysisResultsTriggerTest {

	/** The server and its project. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.analysed("src/A.java",
			AnalysisTestUtils.DEAD_STORE_CLASS);

	/** The issues of an issue CSV report fill the issues; an issue left out of the next report is closed. */
	@Test
	public void testIssueCsvUpload() throws Exception {
		String header = "id,subject,assignee,author,description,created,updated,status,closed,url\n";
		upload(header + "I-1,Crash,bob,ann,,1000,2000,open,false,\nI-2,Typo,bob,ann,,1000,,open,false,\n");
		String issues = awaitIssues("I-2");
		assertTrue(issues, issues.contains("I-1"));
		upload(header + "I-1,Crash,bob,ann,,1000,3000,open,false,\n");
		String issue = "";
		for (int i = 0; i < 120 && !issue.contains("\"closed\":true"); i++) {
			Thread.sleep(500);
			issue = project.getServer().call("GET", "p/p/issues/I-2", "admin:admin", null).body;
		}
		assertTrue(issue, issue.contains("\"closed\":true"));
	}

	/** Uploads the issue CSV report. */
	private static void upload(String report) throws Exception {
		assertEquals(200, project.getServer().upload("POST", "p/p/external-report?format=ISSUE_CSV&message=m&partition=i",
				"admin:admin", "report", "issues.csv", report.getBytes(StandardCharsets.UTF_8)).status);
	}

	/** Waits until the issue list contains the text and returns it. */
	private static String awaitIssues(String text) throws Exception {
		String issues = "";
		for (int i = 0; i < 240 && !issues.contains(text); i++) {
			Thread.sleep(500);
			issues = project.getServer().call("GET", "p/p/issues", "admin:admin", null).body;
		}
		return issues;
	}
}
