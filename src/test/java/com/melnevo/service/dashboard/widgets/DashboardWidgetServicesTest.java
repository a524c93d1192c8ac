package com.melnevo.service.dashboard.widgets;

import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.service.AnalysedProjectRule;

/**
 * The commit activity of an analysed project through the dashboard widget
 * services as the server joins them.
 */
public class DashboardWidgetServicesTest {

	/** The server and its project. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.analysed("src/A.java",
			AnalysisTestUtils.DEAD_STORE_CLASS);

	/** The commit chart of the file lists the commit that imported it under its author. */
	@Test
	public void testCommitChart() throws Exception {
		String chart = project.getServer().call("GET", "p/p/commit-chart/?path=src/A.java&baseline=0", "admin:admin",
				null).body;
		assertTrue(chart, chart.contains("\"authorCommits\":[{\"fullName\":\"Melnevo import\",\"commits\":[{")
				&& chart.contains("\"numAddedFiles\":1"));
	}
}
