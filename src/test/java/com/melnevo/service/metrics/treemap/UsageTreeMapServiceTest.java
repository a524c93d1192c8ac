package com.melnevo.service.metrics.treemap;

import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.service.AnalysedProjectRule;

/**
 * The usage treemap of an analysed project through {@code usage-treemap} as
 * the server joins it: with no usage data uploaded, every method is unused.
 */
public class UsageTreeMapServiceTest {

	/** The server and its project. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.analysed("src/A.java",
			AnalysisTestUtils.DEAD_STORE_CLASS);

	/** The method of the file is a leaf that was not executed; all of the code is unused. */
	@Test
	public void testUsageTreeMap() throws Exception {
		String treemap = project.getServer().call("GET", "p/p/usage-treemap/?baseline=0", "admin:admin", null).body;
		assertTrue(treemap, treemap.contains("\"unusedPercentage\":1.0")
				&& treemap.contains("\"uniformPath\":\"src/A.java\",\"methodName\":\"f\",\"state\":\"NOT_EXECUTED\""));
	}
}
