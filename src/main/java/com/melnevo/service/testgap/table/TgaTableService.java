/*
 * Builds the test gap table for every file and folder path collected under the request's path
 * prefix and returns it as JSON. The request is parsed, the sub-paths are listed from the index at
 * the request's commit, and the assessed method data is fetched once for the whole request. Each
 * sub-path then filters that shared method list and turns it into four figure values. The count of
 * methods in each test gap state is taken separately from the overall test gap state, the
 * execution state and the churn state.
 */
package com.melnevo.service.testgap.table;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.service.metrics.table.SinglePathDescriptor;
import com.melnevo.service.metrics.table.TableServiceUtils;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;
import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.service.testgap.assessment.TgaAggregationUtils;
import com.melnevo.service.testgap.query.TgaPathRequest;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/** Service for computing table of test gap figures for all files and folders under a given uniform path prefix. */
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<MetricTableEntry>",
				description = "The resulting list of Java objects (MetricTableEntry)"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<TestGapTableEntry>",
				description = "All test gap metrics are computed for all files and"
						+ "folders matching the given uniform path prefix as target."
						+ "Returns a serialized error string if one of the referenced cross-annotation "
						+ "projects is not accessible for the requester") })
@ASolmeRioService(id = TgaTableService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT,
		type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(
		description = "Returns various test gap metrics (e.g. test gap state, number of test gaps, excution state and churn) "
				+ "in tabular form.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "end", required = true,
				description = "The end timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "baseline", required = true,
				description = "The baseline timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "partitions",
				description = "This parameter may be given multiple times."
						+ " Specifies the test coverage partitions to consider."),
		@ASolmeRioServiceParameterDoc(name = "allPartitions",
				description = "If this is true, all available test coverage partitions are considered."),
		@ASolmeRioServiceParameterDoc(name = "project",
				description = "This parameter may be given multiple times."
						+ " Specifies further Melnevo projects from which"
						+ " to consider test coverage.") })
public class TgaTableService extends CrossAnnotationServiceBase {

	/** The name of the service. */
	public static final String SERVICE_NAME = "tga-table";

	/** {@inheritDoc} */
	@Override
	protected HttpResult processCrossAnnotationQuery(HttpQuery query) throws ServiceException, StorageException {
		// parse query parameters
		TgaPathRequest request = TgaPathRequest.createFromHttpQuery(query, getServiceInfo());

		// The sub-path listing reads the index at the branch and timestamp of the request's commit
		// rather than at the latest state.
		HistoryAccessOption indexAccess = HistoryAccessOption.readTimestamp(
				request.getIndexAccessCommit().getBranchName(), request.getIndexAccessCommit().getTimestamp());

		// for each sub-path, create a table entry
		List<SinglePathDescriptor> pathDescriptors = TableServiceUtils.collectAllSubPaths(request.getPathPrefix(), indexAccess,
				getProjectStorageSystem());

		// fetch/assess data
		AssessedTgaData data = request.fetchAndAssessData();

		// One table entry is produced per collected path descriptor, in the order the descriptors
		// are returned.
		List<TgaTableEntry> tgaTableEntries = new ArrayList<>();
		for (SinglePathDescriptor path : pathDescriptors) {
			// Every sub-path filters the complete assessed method list again, so the work grows
			// with the number of paths times the number of methods.
			List<AssessedMethodData> assessedMethods = getMethodsUnderSubpath(path, data, request);

			List<TgaValueEntry> values = new ArrayList<>();
			// The gap count comes from TgaAggregationUtils and not from the state counters built
			// below, and is wrapped as a plain numeric value.
			int testGapCount = TgaAggregationUtils.countTestGaps(assessedMethods);

			// Every row receives the same four figures in the same order: state, count, execution
			// and churn.
			values.add(new TgaValueEntry(ETgaFigure.TEST_GAP_STATES, createTestGapAssessement(assessedMethods)));
			values.add(new TgaValueEntry(ETgaFigure.NUMER_OF_TEST_GAPS, new TgaNumericValue(testGapCount)));
			values.add(new TgaValueEntry(ETgaFigure.EXECUTION_STATES,
					createExecutionOnlyTestGapAssessement(assessedMethods)));
			values.add(new TgaValueEntry(ETgaFigure.TEST_GAP_CHURN, createChurnGapAssessement(assessedMethods)));

			// The entry takes its relative path and resource type from the descriptor.
			tgaTableEntries.add(new TgaTableEntry(path, values));
		}

		// serialize table entries
		return new HttpResult(EMimeType.JSON, JsonUtils.serializeJava8ObjectToJSON(tgaTableEntries));
	}

	/** Returns the methods under the given path descriptor or all if the path is the root. */
	private static List<AssessedMethodData> getMethodsUnderSubpath(SinglePathDescriptor path,
			AssessedTgaData assessedMethodData, TgaPathRequest request) {
		// shortcut when requesting whole project
		if (path.getUniformPath().equals(request.getPathPrefix())) {
			// When the descriptor is the prefix itself, the assessed methods are returned without
			// any filtering.
			return assessedMethodData.getMethods();
		}
		// Otherwise only methods whose file's uniform path is this path or lies below it are kept.
		return CollectionUtils.filter(assessedMethodData.getMethods(),
				method -> isInSubPath(method.getLocation().getUniformPath(), path.getUniformPath()));
	}

	/** Counts churn test gap data. */
	private static TgaAssessment createChurnGapAssessement(List<AssessedMethodData> assessedMethods) {
		// Each method is counted once, by its churn state.
		CounterSet<ETestGapState> stateCounter = new CounterSet<>(
				CollectionUtils.map(assessedMethods, m -> m.getAssessment().churnState));

		int untestedChanges = stateCounter.getValue(ETestGapState.UNTESTED_CHANGE);
		int untestedAdditions = stateCounter.getValue(ETestGapState.UNTESTED_ADDITION);
		int unchanged = stateCounter.getValue(ETestGapState.UNCHANGED);

		// The arguments are untested additions, untested changes, tested changes and unchanged.
		// Null marks a category the figure does not have, which is different from a count of zero.
		return new TgaAssessment(untestedAdditions, untestedChanges,
				// churn test gaps do not have tested changes
				null,
				unchanged);
	}

	/** Execution-only test gap. */
	private static TgaAssessment createExecutionOnlyTestGapAssessement(List<AssessedMethodData> assessedMethods) {
		CounterSet<ETestGapState> stateCounter = new CounterSet<>(
				CollectionUtils.map(assessedMethods, m -> m.getAssessment().executionState));

		// Executed methods fill the tested slot (green) and not-executed methods fill the
		// unchanged slot (gray), which matches the execution tooltip colors. The two untested
		// slots are null.
		return new TgaAssessment(
				// execution test gaps do not have untested entities
				null, null, stateCounter.getValue(ETestGapState.EXECUTED),
				stateCounter.getValue(ETestGapState.NOT_EXECUTED));
	}

	/** Computes test gap metric. */
	private static TgaAssessment createTestGapAssessement(List<AssessedMethodData> assessedMethods) {
		// Methods are counted here by their overall test gap state.
		CounterSet<ETestGapState> stateCounter = new CounterSet<>(
				CollectionUtils.map(assessedMethods, m -> m.getAssessment().testGapState));

		int untestedChanges = stateCounter.getValue(ETestGapState.UNTESTED_CHANGE);
		int untestedAdditions = stateCounter.getValue(ETestGapState.UNTESTED_ADDITION);
		int testedChanges = stateCounter.getValue(ETestGapState.TESTED_CHURN);
		int unchanged = stateCounter.getValue(ETestGapState.UNCHANGED);
		// The additions are passed before the changes, the reverse of the order in which they were
		// read.
		return new TgaAssessment(untestedAdditions, untestedChanges, testedChanges, unchanged);
	}

	/** Returns <code>true</code> if the given uniform path is under a given filter path. */
	/* package */
	static boolean isInSubPath(String uniformPath, String filterPath) {
		// An empty filter matches every path. The separator suffix keeps siblings apart: with
		// filter "src/a", both "src/a" and "src/a/B.java" match, but "src/ab/C.java" does not.
		return filterPath.isEmpty() || uniformPath.equals(filterPath)
				|| uniformPath
				.startsWith(filterPath + UniformPathUtils.SEPARATOR);
	}
}
