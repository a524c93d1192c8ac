package com.melnevo.index.external.tests;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.collections.PairList;

/** The duration of a test execution in milliseconds. */
public class TestDurationMetric implements ITestExecutionMetric {

	/** The partition of the metric. */
	public static final String PARTITION = "test-duration";

	/** The metrics index the values are stored in. */
	private final MetricsIndex metricsIndex;

	/** The cached values. */
	private final PairList<String, Double> cachedValues = new PairList<>();

	/** Constructor. */
	public TestDurationMetric(MetricsIndex metricsIndex) {
		this.metricsIndex = metricsIndex;
	}

	/** {@inheritDoc} */
	@Override
	public void computeAndCacheResult(String uniformPath, CommitDescriptor commit, TestExecution testExecution) {
		cachedValues.add(uniformPath, testExecution.getDurationMillis());
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, Double> getCachedMetricValues() {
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
