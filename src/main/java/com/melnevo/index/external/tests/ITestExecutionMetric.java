package com.melnevo.index.external.tests;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.collections.PairList;

/** A metric computed for each test execution, cached until all executions of an upload are processed. */
public interface ITestExecutionMetric {

	/** Computes the metric for the given test execution and caches it. */
	void computeAndCacheResult(String uniformPath, CommitDescriptor commit, TestExecution testExecution);

	/** Returns the cached metric values by uniform path. */
	PairList<String, ? extends Serializable> getCachedMetricValues();

	/** Returns the partition of the metrics index the values are stored in. */
	String getMetricPartition();
}
