/*
 * Reports test gap figures for every issue matched by an issue query, both per issue and summed
 * over all matched issues. The request's coverage options are read first, and execution-only
 * requests are rejected. Otherwise TgaServiceUtils.processIssueQuery runs the query and returns
 * assessed method data keyed by issue id. Each issue's data is reduced to a counter of test gap
 * states, and the counters are fed into an IssueQueryResult. That result holds statistics per
 * issue plus a summary rebuilt from the running total, and it is serialized as the response.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.assessment.TgaAggregationUtils;
import com.melnevo.service.testgap.query.CoverageSourceOptions;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CounterSet;

/** Returns the Test Gap percentage for the given issue query. */
@ASolmeRioService(id = "tga-issue-query-percentage", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the Test Gap percentage for the given issue query. Does not support execution only.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "(IssueQueryResult|String)", description = "Returns the Test Gap percentage for the given issue query and for each selected issue. Returns a serialized error string if one of the referenced cross-annotation projects is not accessible for the requester")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "query", required = true, description = "The issue query."),
		@ASolmeRioServiceParameterDoc(name = "end", description = "The end timestamp (inclusive). "
				+ "If this is given, all issues are shown on this branch. Otherwise, the branch is auto-determined for each issue separately."),
		@ASolmeRioServiceParameterDoc(name = "partitions", description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider."),
		@ASolmeRioServiceParameterDoc(name = "allPartitions", description = "If this is true, all available test coverage partitions are considered."),
		@ASolmeRioServiceParameterDoc(name = "project", description = "This parameter may be given multiple times. Specifies further Melnevo projects from which to consider test coverage.")
})
public class TgaIssueQueryPercentageService extends CrossAnnotationServiceBase {

	@Override
	protected HttpResult processCrossAnnotationQuery(HttpQuery query) throws ServiceException, StorageException {
		CoverageSourceOptions coverageSourceOptions = CoverageSourceOptions.createFromHttpQuery(query);
		// The option check runs before the issue query, so a request with the execution-only flag
		// fails without running any query or assessment.
		if (coverageSourceOptions.isExecutionOnly()) {
			throw new BadRequestException("This service does not support the execution only flag");
		}
		// The map is keyed by issue id, so an id that the query returns twice yields only one
		// entry, and iteration order is that of a HashMap rather than the query's order.
		Map<String, AssessedTgaData> dataPerIssue = TgaServiceUtils.processIssueQuery(query, getServiceInfo());
		IssueQueryResult result = new IssueQueryResult();
		dataPerIssue.forEach((issueId, assessedData) -> {
			// Each issue's assessed data is turned into counts per test gap state, and addIssue
			// folds those counts into the per-issue statistics and the running summary.
			result.addIssue(issueId, TgaAggregationUtils.countStates(assessedData));
		});
		return serializeObjectToHttp(result, query);
	}

	// Holds the figures derived from one counter of test gap states, built either for a single
	// issue or for the sum over all issues. It is immutable once constructed.
	@ExportToJavaScript
	private static class IssueStatistics {

		/** Proportion of test gaps. */
		private final double testGapRatio;
		/** Ratio of untested added methods. */
		private final double untestedAddedMethodsRatio;
		/** Ratio of untested changed methods. */
		private final double untestedChangedMethodsRatio;
		/** Number of untested methods. */
		private final int numberOfTestGaps;
		/** The number of edited methods. */
		private final int numberOfChangedMethods;

		private IssueStatistics(CounterSet<ETestGapState> states) {
			testGapRatio = TgaAggregationUtils.calculateRatio(false, states);
			numberOfTestGaps = TgaAggregationUtils.countTestGaps(states);
			untestedAddedMethodsRatio = TgaAggregationUtils.calculateUntestedAddedMethodsRatio(states);
			untestedChangedMethodsRatio = TgaAggregationUtils.calculateUntestedChangedMethodsRatio(states);
			// The total is summed over every counted state, so 3 methods in one state and 2 in
			// another give 5.
			numberOfChangedMethods = states.getTotal();
		}
	}

	@ExportToJavaScript
	static class IssueQueryResult {

		/**
		 * Entries are keyed by issue id, and a repeated id replaces the earlier entry.
		 */
		private final Map<String, IssueStatistics> issueStatistics = new HashMap<>();
		/**
		 * The summary starts out built from an empty counter, so getSummary returns an object even
		 * when the query matched no issues.
		 */
		private IssueStatistics summary = new IssueStatistics(new CounterSet<>());
		/**
		 * The running total over all added issues. It is marked transient, so Java serialization
		 * leaves it out, and only the derived summary carries the totals.
		 */
		private final transient CounterSet<ETestGapState> totalStateCount = new CounterSet<>();

		private void addIssue(String issueId, CounterSet<ETestGapState> states) {
			issueStatistics.put(issueId, new IssueStatistics(states));
			totalStateCount.add(states);
			// The summary is rebuilt from the whole running total after each issue. For example,
			// after issues with 2 and 3 counted methods, it reflects all 5.
			summary = new IssueStatistics(totalStateCount);
		}

		public IssueStatistics getSummary() {
			return summary;
		}

		public Map<String, IssueStatistics> getIssueStatistics() {
			return issueStatistics;
		}
	}
}
