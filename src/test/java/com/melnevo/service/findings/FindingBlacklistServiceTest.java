/*
 * Waits for the analysis to list the dead store, takes that finding's id, blacklists it and an id
 * no finding has, then polls the blacklist until the id appears and checks the findings list
 * dropped it.
 */
package com.melnevo.service.findings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.service.AnalysedProjectRule;

/**
 * A finding blacklisted through {@code finding-blacklist} is staged, applied to the blacklist by the project's
 * blacklist triggers and leaves the findings list.
 */
public class FindingBlacklistServiceTest {

	/** The server and its project. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.analysed("src/A.java",
			AnalysisTestUtils.DEAD_STORE_CLASS);

	/** The dead store is blacklisted and is no longer listed. */
	@Test
	public void testBlacklistFinding() throws Exception {
		String findings = "";
		// Polls at most 240 times, 500 ms apart (about two minutes), until the dead-store message
		// shows; the empty start makes the first round always run.
		for (int i = 0; i < 240 && !findings.contains("never read"); i++) {
			Thread.sleep(500);
			findings = project.getServer().call("GET", "p/p/findings/src/A.java", "admin:admin", null).body;
		}
		// Takes the first id made of upper-case hex digits in the JSON.
		Matcher matcher = Pattern.compile("\"id\":\"([0-9A-F]+)\"").matcher(findings);
		assertTrue(findings, matcher.find());
		String id = matcher.group(1);
		String onlyBlacklisted = project.getServer().call("GET", "p/p/findings/src/A.java?blacklisted=only",
				"admin:admin", null).body;
		// Shows the id is absent before the PUT, so its later presence comes from this test.
		assertFalse(onlyBlacklisted, onlyBlacklisted.contains(id));
		assertEquals(200, project.getServer().call("PUT", "p/p/finding-blacklist/" + id, "admin:admin",
				"{\"findingId\":\"" + id + "\",\"rationale\":\"intended\"}").status);
		// An id that matches no finding is still answered with 200.
		assertEquals(200, project.getServer().call("PUT", "p/p/finding-blacklist/0123ABCD", "admin:admin",
				"{\"findingId\":\"0123ABCD\",\"rationale\":\"gone\"}").status);
		String blacklist = "";
		// The PUT is only staged, so this polls up to a minute for the triggers to apply it.
		for (int i = 0; i < 120 && !blacklist.contains(id); i++) {
			Thread.sleep(500);
			blacklist = project.getServer().call("GET", "p/p/finding-blacklist", "admin:admin", null).body;
		}
		assertTrue(blacklist, blacklist.contains(id));
		findings = project.getServer().call("GET", "p/p/findings/src/A.java", "admin:admin", null).body;
		assertFalse(findings, findings.contains(id));
	}
}
