package com.melnevo.index.external.tests;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.PairList;

/** The result of a test execution as an assessment: green for passed, yellow for skipped, red for failed. */
public class TestResultAssessmentMetric implements ITestExecutionMetric {

	/** The partition of the metric. */
	public static final String PARTITION = "test-result";

	/** The metrics index the values are stored in. */
	private final MetricsIndex metricsIndex;

	/** The cached values. */
	private final PairList<String, Assessment> cachedValues = new PairList<>();

	/** Constructor. */
	public TestResultAssessmentMetric(MetricsIndex metricsIndex) {
		this.metricsIndex = metricsIndex;
	}

	/** {@inheritDoc} */
	@Override
	public void computeAndCacheResult(String uniformPath, CommitDescriptor commit, TestExecution testExecution) {
		cachedValues.add(uniformPath, testExecution.createAssessment());
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, Assessment> getCachedMetricValues() {
		return cachedValues;
	}

	/** {@inheritDoc} */
	@Override
	public String getMetricPartition() {
		return PARTITION;
	}

	/** Returns the metrics index the values are stored in. */
	public MetricsIndex getMetricsIndex() {
		return metricsIndex;
	}
}
