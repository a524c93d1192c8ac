package com.melnevo.service.testgap;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.assessment.TgaAggregationUtils;
import com.melnevo.service.testgap.query.CoverageSourceOptions;

import java.util.HashMap;
import java.util.Map;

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

/**
 * Service to provide the Test Gap percentage for an issue query.
 */
@ASolmeRioService(id = "tga-issue-query-percentage", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the Test Gap percentage for the given issue query. Does not support execution only.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "(IssueQueryResult|String)", description = "Returns the Test Gap percentage for the given issue query and for each selected issue. " +
		"Returns a serialized error string if one of the referenced cross-annotation projects is not accessible for the requester")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "query", required = true, description = "The issue query."),
		@ASolmeRioServiceParameterDoc(name = "end", description = "The end timestamp (inclusive). If this is given, " +
				"all issues are shown on this branch. Otherwise, the branch is auto-determined for each issue separately."),
		@ASolmeRioServiceParameterDoc(name = "partitions",
				description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider."),
		@ASolmeRioServiceParameterDoc(name = "allPartitions",
				description = "If this is true, all available test coverage partitions are considered."),
		@ASolmeRioServiceParameterDoc(name = "project",
				description = "This parameter may be given multiple times. Specifies further Melnevo projects from which to consider test coverage.")
})
public class TgaIssueQueryPercentageService extends CrossAnnotationServiceBase {

	// Execution only is rejected before the issue query runs, so no issue data is fetched for such
	// a request.
	@Override
	protected HttpResult processCrossAnnotationQuery(HttpQuery query) throws ServiceException, StorageException {
		CoverageSourceOptions coverageSourceOptions = CoverageSourceOptions.createFromHttpQuery(query);
		if (coverageSourceOptions.isExecutionOnly())
			throw new BadRequestException("This service does not support the execution only flag");

		// Each issue found by the query is assessed on its own, and its state counts are added to
		// the result.
		Map<String, AssessedTgaData> dataPerIssue = TgaServiceUtils.processIssueQuery(query, getServiceInfo());
		IssueQueryResult result = new IssueQueryResult();
		dataPerIssue.forEach((issueId, assessedData) -> result.addIssue(issueId,
				TgaAggregationUtils.countStates(assessedData)));
		return serializeObjectToHttp(result, query);
	}

	// Figures computed once from a state count. With an empty count, numberOfChangedMethods and
	// numberOfTestGaps are 0.
	private static class IssueStatistics {

		/**
		 * The ratio of changed methods that are test gaps.
		 */
		private final double testGapRatio;

		/**
		 * The ratio of added methods that are untested.
		 */
		private final double untestedAddedMethodsRatio;

		/**
		 * The ratio of changed methods that are untested.
		 */
		private final double untestedChangedMethodsRatio;

		/**
		 * The number of methods that are test gaps.
		 */
		private final int numberOfTestGaps;

		/**
		 * The number of changed methods in total.
		 */
		private final int numberOfChangedMethods;


		/**
		 * Constructor.
		 *
		 * @param states a counter set with the {@link ETestGapState} of each changed method
		 */
		private IssueStatistics(CounterSet<ETestGapState> states) {
			// Each figure is derived from the same counter set, so all of them describe the same
			// set of changed methods.
			testGapRatio = TgaAggregationUtils.calculateRatio(false, states);
			numberOfTestGaps = TgaAggregationUtils.countTestGaps(states);
			untestedAddedMethodsRatio = TgaAggregationUtils.calculateUntestedAddedMethodsRatio(states);
			untestedChangedMethodsRatio = TgaAggregationUtils.calculateUntestedChangedMethodsRatio(states);
			// Total over all states, so every changed method counts once whatever its test state.
			numberOfChangedMethods = states.getTotal();
		}

	}

	/**
	 * Result object returned by the service. Contains the statistics for all issues participating in the query and a summary for all.
	 */
	static class IssueQueryResult {

		/**
		 * Contains the statistics per issue.
		 */
		private final Map<String, IssueStatistics> issueStatistics = new HashMap<>();

		/**
		 * Contains a summary of all issue statistics.
		 */
		private IssueStatistics summary = new IssueStatistics(new CounterSet<>());

		/**
		 * Marked transient so serializers that honour the keyword leave it out. Only the summary
		 * and the per-issue statistics are meant for the response.
		 */
		private final transient CounterSet<ETestGapState> totalStateCount = new CounterSet<>();

		/**
		 * Adds the given issue to the result with the given state counts.
		 *
		 * @param issueId the issue id to add
		 * @param states  a state count for all changed methods
		 */
		private void addIssue(String issueId, CounterSet<ETestGapState> states) {
			// Ids come from a map, so each issue is added once and is never counted twice in the
			// totals.
			issueStatistics.put(issueId, new IssueStatistics(states));
			totalStateCount.add(states);
			// The summary is rebuilt after every addition, so it always covers all issues added so
			// far. Before any issue is added, it is built from an empty count.
			summary = new IssueStatistics(totalStateCount);
		}

		/**
		 * Should be serialized into the response.
		 */
		public IssueStatistics getSummary() {
			return summary;
		}

		/**
		 * Should be serialized into the response.
		 */
		public Map<String, IssueStatistics> getIssueStatistics() {
			return issueStatistics;
		}
	}
}
