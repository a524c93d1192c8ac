package com.melnevo.service.testgap.trend;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;
import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.query.ITgaRequest;
import com.melnevo.service.testgap.query.TgaFileListRequest;
import com.melnevo.service.testgap.query.TgaPathRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import com.melnevo.index.architecture.metrics.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.date.DateUtils;

/** Service for calculating test gap trends. */
@ASolmeRioService(id = "tga-trend", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Calculates Test Gap trends. Does not support issue requests.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<MetricTrendEntry>|String",
		description = "Test Gap trend entries. "
				+ "Returns a serialized error string if one of the referenced cross-annotation"
				+ " projects is not accessible for the requester")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "end", required = true,
				description = "The end timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "baseline", required = true,
				description = "The baseline timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "executionOnly",
				description = "If this parameter is given, the service disregards" +
						" code changes and only assesses execution of methods."),
		@ASolmeRioServiceParameterDoc(name = "partitions",
				description = "This parameter may be given multiple times."
						+ " Specifies the test coverage partitions to consider."),
		@ASolmeRioServiceParameterDoc(name = "allPartitions",
				description = "If this is true, all available test coverage partitions are considered."),
		@ASolmeRioServiceParameterDoc(name = "project",
				description = "This parameter may be given multiple times."
						+ " Specifies further Melnevo projects from which"
						+ " to consider test coverage.") })
public class TgaTrendService extends CrossAnnotationServiceBase {

	/** The index is used for obtaining the commits between baseline and end. */
	private RepositoryLogIndex logIndex;

	/** The index is used for calculating the changed files of individual commits. */
	private RepositoryLogFileIndex logFileIndex;

	/**
	 * The data cache incorporates information from individual commits and accumulates the results up to the target
	 * commit which is specified in the request.
	 */
	private final TgaTrendDataCache trendDataCache = new TgaTrendDataCache();

	/** For calculating the touched files of all individual commits during the trend calculation. */
	private TouchedFilesCalculator touchedFilesCalculator;

	/** Supports trend requests for architecture paths. */
	private IArchitectureTgaTrendAdjuster architectureAdjuster = new NoOpArchitectureTgaTrendAdjuster();

	/** The original request given from the user. */
	private TgaPathRequest rootRequest;

	/**
	 * Returns the calculated test gap trend.
	 */
	@Override
	public HttpResult processCrossAnnotationQuery(HttpQuery query)
			throws ServiceException, StorageException {
		logIndex = openProjectIndex(RepositoryLogIndex.class, null);
		logFileIndex = openProjectIndex(RepositoryLogFileIndex.class, null);
		NewlyCoveredMethodsIndex newlyCoveredMethodsIndex = openProjectIndex(NewlyCoveredMethodsIndex.class, null);

		ITgaRequest request = ITgaRequest.createFromHttpQuery(query, getServiceInfo());
		// Only path requests are supported; any other request kind fails the asserted cast.
		rootRequest = CCSMAssert.checkedCast(request, TgaPathRequest.class);

		String sourcePathPrefix = rootRequest.getPathPrefix();
		if (rootRequest.isArchitecturePathRequest()) {
			handleArchitectureRequest(sourcePathPrefix);
			// For architecture paths the prefix is cleared so touched files are computed
			// project-wide. The adjuster then narrows them to mapped files.
			sourcePathPrefix = "";
		}
		touchedFilesCalculator = new TouchedFilesCalculator(newlyCoveredMethodsIndex, logFileIndex,
				request.getPartitions(), sourcePathPrefix, getServiceInfo());

		return serializeObjectToHttp(gatherAllRelevantCommitsAndBuildTrend(query), query);
	}

	/** Fetches all data required for calculating the trend of an architecture path request. */
	private void handleArchitectureRequest(String sourcePathPrefix) throws StorageException {
		CommitDescriptor indexAccessCommit = rootRequest.getIndexAccessCommit();
		// The architecture mapping is read once at the requested commit, so the set of considered
		// files is fixed for every trend point.
		HistoryAccessOption readAccess = HistoryAccessOption.readTimestamp(indexAccessCommit.getBranchName(),
				indexAccessCommit.getTimestamp());
		MetricsToArchitectureMetricsMappingIndex architectureMappingIndex = openProjectIndex(
				MetricsToArchitectureMetricsMappingIndex.class, readAccess);

		architectureAdjuster = new ArchitectureTgaTrendAdjuster(sourcePathPrefix, getLogger(), architectureMappingIndex,
				trendDataCache);
	}

	/**
	 * Obtains all commits which are relevant for building the trend data. Checks for each commit if newly covered
	 * methods exist and if files have been changed. In this case, both are fed into the test gap data cache.
	 */
	private List<MetricTrendEntry> gatherAllRelevantCommitsAndBuildTrend(HttpQuery query)
			throws StorageException, ServiceException {
		long endTimestamp = rootRequest.getIndexAccessCommit().getTimestamp();
		String branchName = rootRequest.getIndexAccessCommit().getBranchName();
		if (rootRequest.getIndexAccessCommit().isHeadCommit()) {
			// For the head commit the end becomes the current time, so all commits up to now are
			// included.
			endTimestamp = DateUtils.getNow().getTime();
		}
		List<Long> commitTimestampsOnBranch = getCommitTimestampsOnBranch(rootRequest.getBaselineTimestamp(),
				endTimestamp, branchName);
		return buildTrend(query, commitTimestampsOnBranch, endTimestamp);
	}

	/**
	 * Gets all commit timestamps located on the same branch as the target commit and in the range of baseline and
	 * target timestamp.
	 */
	private List<Long> getCommitTimestampsOnBranch(long baselineTimestamp, long endTimestamp, String branchName)
			throws StorageException {
		// Both bounds shift by one through the overflow-safe increment, so an end of
		// Long.MAX_VALUE stays valid.
		List<RepositoryLogEntry> commitBetweenBaselineAndEnd = logIndex
				.getEntries(incrementOverflowSafe(baselineTimestamp), incrementOverflowSafe(endTimestamp));

		// Commits on other branches are dropped; only timestamps of the target branch remain.
		return CollectionUtils.filterAndMap(commitBetweenBaselineAndEnd,
				repositoryLogEntry -> repositoryLogEntry.getCommit().getBranchName().equals(branchName),
				CommitAssociatedObjectBase::getTimestamp);
	}

	/** Builds the trend from the baseline data and the given commits. */
	private List<MetricTrendEntry> buildTrend(HttpQuery query, List<Long> commitTimestampsOnBranch, long endTimestamp)
			throws StorageException, ServiceException {
		// get the baseline data from melnevo
		String branchName = rootRequest.getIndexAccessCommit().getBranchName();
		CommitDescriptor baselineCommit = new CommitDescriptor(branchName, rootRequest.getBaselineTimestamp());
		TgaPathRequest baselineRequest = TgaPathRequest.createFromHttpQuery(baselineCommit, query, getServiceInfo());
		AssessedTgaData baselineData = baselineRequest.fetchAndAssessData();

		// The cache is seeded with the baseline state before any delta, so the first trend point
		// reflects the baseline.
		trendDataCache.addData(baselineData);

		// build trend based on commit history
		List<MetricTrendEntry> trend = new ArrayList<>();

		addTrendEntry(trend, rootRequest.getBaselineTimestamp());
		for (long timestamp : commitTimestampsOnBranch) {
			CommitDescriptor commit = new CommitDescriptor(branchName, timestamp);
			// Deltas are applied in list order. Each one builds on the cache state left by the
			// previous commit, so the order must not change.
			updateCacheWithCommitDelta(commit, query);
			addTrendEntry(trend, timestamp);
		}

		// Example: last commit at 100 and end at 150 add a final point at 150. A last commit
		// exactly at the end adds no duplicate point.
		if (commitTimestampsOnBranch.isEmpty()
				|| CollectionUtils.getLast(commitTimestampsOnBranch) < endTimestamp) {
			// if the latest commit is older than the end timestamp, we add a trend entry at the end timestamp
			addTrendEntry(trend, endTimestamp);
		}

		return trend;
	}

	/** Increments a given timestamp but avoids overflow. */
	private static long incrementOverflowSafe(long timestamp) {
		if (timestamp < Long.MAX_VALUE) {
			// Long.MAX_VALUE stays at its maximum instead of wrapping to Long.MIN_VALUE.
			return timestamp + 1;
		}
		return Long.MAX_VALUE;
	}

	/** Counts all {@link ETestGapState} and adds an entry to the trend data. */
	private void addTrendEntry(List<MetricTrendEntry> trend, long timestamp) {
		// The order of the values follows the chosen state list. Execution-only takes precedence
		// over churn.
		List<ETestGapState> allStates = ETestGapState.TEST_GAP_TREE_MAP_STATES;
		if (rootRequest.isExecutionOnly()) {
			allStates = ETestGapState.EXECUTION_TREE_MAP_STATES;
		} else if (rootRequest.isChurn()) {
			allStates = ETestGapState.CHURN_TEST_GAP_TREE_MAP_STATES;
		}
		CounterSet<ETestGapState> states = trendDataCache.countStates();
		Object[] values = new Object[allStates.size()];
		for (int i = 0; i < allStates.size(); i++) {
			values[i] = states.getValue(allStates.get(i));
		}
		trend.add(new MetricTrendEntry(timestamp, values));
	}

	/**
	 * Processes the delta introduced by the given commit. Fetches the raw data for the files that need to be
	 * recalculated, assesses it and afterwards submits it to the trend cache.
	 */
	private void updateCacheWithCommitDelta(CommitDescriptor commit, HttpQuery query)
			throws StorageException, ServiceException {
		// A coverage commit recalculates no files by default, but the architecture adjuster may
		// still add newly mapped files below.
		List<String> filesThatNeedToBeRecalculated = CollectionUtils.emptyList();
		if (touchedFilesCalculator.isExternalUploadCommit(commit)) {
			Set<MethodLocation> newlyCoveredMethods = touchedFilesCalculator
					.calculateNewlyCoveredMethodsForCoverageCommit(commit);
			newlyCoveredMethods = architectureAdjuster
					.filterTouchedMethodsThatNeedNoUpdate(newlyCoveredMethods);

			// Newly covered methods become tested churn, or executed in execution-only mode. Churn
			// mode also uses tested churn.
			ETestGapState coveredState = ETestGapState.TESTED_CHURN;
			if (rootRequest.isExecutionOnly()) {
				coveredState = ETestGapState.EXECUTED;
			}
			trendDataCache.methodsHaveBeenCovered(newlyCoveredMethods, coveredState);
		} else {
			filesThatNeedToBeRecalculated = touchedFilesCalculator
					.calculateTouchedFilesForCodeCommit(commit);
		}

		filesThatNeedToBeRecalculated = architectureAdjuster.adjustFilesThatNeedToBeRecalculated(
				filesThatNeedToBeRecalculated);

		// Runs for every commit, so files that leave the mapping are dropped from the cache.
		architectureAdjuster.invalidateFilesRemovedFromTheArchitecture();

		ITgaRequest request = TgaFileListRequest.createFromHttpQuery(filesThatNeedToBeRecalculated, commit, query,
				getServiceInfo());
		// Data is fetched and assessed at this commit, for the listed files only.
		AssessedTgaData assessedData = request.createAssessor().assess(request.fetchUnassessedData());

		// Invalidation must come before adding, so stale entries of these files are replaced
		// rather than mixed with the new data.
		trendDataCache.invalidateFiles(filesThatNeedToBeRecalculated);
		trendDataCache.addData(assessedData);
	}

	/** Activate server caching. */
	public int getMaxCacheSeconds(HttpQuery query) {
		// Results may be cached by the server for five seconds.
		return 5;
	}
}
