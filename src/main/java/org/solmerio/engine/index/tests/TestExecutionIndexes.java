package org.solmerio.engine.index.tests;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;

/**
 * The index types of the test executions. Their metrics are aggregated by directory like the
 * metrics of the code, in an index of their own ("test-execution-metrics-dir").
 */
public class TestExecutionIndexes {

	/** The type of the index of the test execution metrics by directory. */
	public static final Class<MetricDirectoryIndex> TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE = MetricDirectoryIndex.class;
}
