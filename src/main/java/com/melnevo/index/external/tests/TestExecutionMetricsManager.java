/*
 * Turns each test execution of a commit into a text token element info keyed by its uniform path,
 * and runs the execution through two metric computations. Each computation caches values per
 * execution, and the cached values are written to the metrics index only after all executions have
 * been seen. The index given to the constructor is shared: the metric instances read or write
 * through it, and the manager writes their cached values into it.
 */
package com.melnevo.index.external.tests;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

public class TestExecutionMetricsManager
{

	/**
	 * Null until the first call to calculateAndStoreTestExecutionMetrics, then replaced by new
	 * metric instances on every call.
	 */
	private List<ITestExecutionMetric> testExecutionMetrics;

	private final MetricsIndex testExecutionMetricsIndex;

	public TestExecutionMetricsManager(MetricsIndex testExecutionMetricsIndex)
	{
		this.testExecutionMetricsIndex = testExecutionMetricsIndex;
	}

	private void initTestExecutionMetrics()
	{
		testExecutionMetrics = new ArrayList<ITestExecutionMetric>();
		testExecutionMetrics.add(new TestResultAssessmentMetric(testExecutionMetricsIndex));
		testExecutionMetrics.add(new TestDurationMetric(testExecutionMetricsIndex));
	}

	/**
	 * Calculates and stores metrics and token element information for each of the test executions. The test information
	 * is retrieved from the test executions
	 */
	public PairList<String, TokenElementInfo> calculateAndStoreTestExecutionMetrics(CommitDescriptor commit,
			PairList<String, TestExecution> testExecutions) throws SolmeRioException
	{
		// Each call works on new metric instances, so values cached during an earlier call are not
		// written to the index again.
		initTestExecutionMetrics();

		PairList<String, TokenElementInfo> tokenElementInfos = new PairList<String, TokenElementInfo>();
		for (Pair<String, TestExecution> pathAndExecution : testExecutions)
		{
			String uniformPath = pathAndExecution.getFirst();
			TestExecution testExecution = pathAndExecution.getSecond();

			tokenElementInfos.add(uniformPath,
					new TokenElementInfo(uniformPath, ELanguage.TEXT, formatResult(testExecution.getResult(),
							testExecution.getFailureMessage()), CollectionUtils.emptyList()));

			for (ITestExecutionMetric metricComputation : testExecutionMetrics)
			{
				// This only caches the metric value; nothing reaches the index until the loop
				// after all executions.
				metricComputation.computeAndCacheResult(uniformPath, commit, testExecution);
			}
		}
		for (ITestExecutionMetric testExecutionMetric : testExecutionMetrics)
		{
			// One write per metric, each into that metric's own partition, after every execution
			// has been cached.
			testExecutionMetricsIndex.setValues(testExecutionMetric.getCachedMetricValues(),
					testExecutionMetric.getMetricPartition());
		}

		return tokenElementInfos;
	}

	private static String formatResult(ETestExecutionResult result, Optional<String> failureMessage)
	{
		// A present failure message takes precedence over the result; without one, the enum
		// constant's name is used. Line breaks in the chosen text are then replaced by "\n".
		return StringUtils.replaceLineBreaks(failureMessage.orElse(result.name()), "\n");
	}

}
