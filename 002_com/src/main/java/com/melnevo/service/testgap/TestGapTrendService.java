/*
 * Computes a time series of test-gap (or test-execution) state counts for one branch, from a
 * baseline commit up to an end commit. processTestGapQuery opens the repository-log, test-delta
 * and log-file indexes into fields, resolves both commits and calls buildTrend. buildTrend seeds a
 * TestGapTrendDataCache with the infos valid at the baseline, then replays every later commit on
 * the end branch. For each commit, updateTestGapInfos finds the touched files, drops them from the
 * cache and reloads their infos as of that commit, and addTrendEntry records the state counts. The
 * index fields and the cache are set per query, so the helpers are only usable after
 * processTestGapQuery and buildTrend have assigned them.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.TestGapInfo;
import com.melnevo.index.testgap.TestInfoIndex;
import com.melnevo.index.testgap.abap.AbapBwTestGapInfoAggregator;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;
import com.melnevo.index.testgap.trend.TestGapTrendDataCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Returns trend data to be used for rendering test gap/execution trend charts.
 */
@ASolmeRioService(id = "tga-trend", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Calculates the data needed to render Test Gap and execution trend charts.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "(List<MetricTrendEntry>|String)", description = "Returns a Test Gap trend or an error message in case of permission problems.")
public class TestGapTrendService extends TestGapServiceBase {

	/** Service name. */
	public static final String SERVICE_NAME = "tga-trend";

	/** Log index. */
	private RepositoryLogIndex logIndex;

	/** Log file index. */
	private RepositoryLogFileIndex logFileIndex;

	/** Delta index. */
	private TestCoverageDeltaIndex deltaIndex;

	/** Data cache. */
	private TestGapTrendDataCache cache;

	/** {@inheritDoc} */
	@Override
	public HttpResult processTestGapQuery(HttpQuery query) throws ServiceException, StorageException {
		List<ExecutedMethodIndex> crossAnnotationIndexes = getCrossAnnotationIndexes(query);
		boolean executionOnly = isExecutionOnlyQuery(query);

		// These fields must be set before buildTrend runs, because buildTrend and its helpers read
		// them instead of taking them as arguments.
		logIndex = openIndexInProject("repository-log", RepositoryLogIndex.class, null);
		deltaIndex = openIndexInProject("test-delta", TestCoverageDeltaIndex.class, null);
		logFileIndex = openIndexInProject("repository-log-file", RepositoryLogFileIndex.class, null);

		CommitDescriptor endCommit = getEndCommit(query);
		// The baseline is resolved on the end commit's branch, so the commits built later from the
		// baseline's branch name match the branch filter used in buildTrend.
		CommitDescriptor baselineCommit = getBaselineWithSameBranchAsEnd(query, endCommit);
		return serializeObjectToHttp(
				buildTrend(baselineCommit, endCommit, getPartitions(query, endCommit.getBranchName()),
						getPathPrefix(query), executionOnly, crossAnnotationIndexes),
				query);
	}

	/** Builds the trend data. */
	private List<MetricTrendEntry> buildTrend(CommitDescriptor baselineCommit, CommitDescriptor endCommit,
			List<String> partitions, String pathPrefix, boolean executionOnly,
			List<ExecutedMethodIndex> crossAnnotationIndexes) throws StorageException {
		// The log window starts one past the baseline and ends one past the end timestamp. Entries
		// from other branches are dropped, and only their timestamps are kept. The check after the
		// loop treats the last element as the latest commit.
		List<Long> commitTimestamps = CollectionUtils.filterAndMap(
				logIndex.getEntries(baselineCommit.getTimestamp() + 1, endCommit.getTimestamp() + 1),
				entry -> entry.getCommit().getBranchName().equals(endCommit.getBranchName()),
				CommitAssociatedObjectBase::getTimestamp);

		// Create relevant states
		List<ETestGapState> allStates = ETestGapState.TEST_GAP_TREE_MAP_STATES;
		// The chosen list fixes the columns of every trend entry, so all entries of one trend have
		// the same length and order.
		if (executionOnly) {
			allStates = ETestGapState.EXECUTION_TREE_MAP_STATES;
		}

		// Fill the test impact cache with all relevant information from the end of baseline
		List<TestGapInfo> baselineInfos = createRelevantTestGapInfos(partitions, pathPrefix,
				HistoryAccessOption.readTimestamp(endCommit.getBranchName(), baselineCommit.getTimestamp()));
		// The cache is kept in a field because addTrendEntry, calculateTouchedFiles and
		// adjustTouchedPathsForArchitecture all read it.
		cache = new TestGapTrendDataCache(baselineCommit.getTimestamp(), executionOnly, crossAnnotationIndexes);
		cache.addInfos(baselineInfos);

		List<MetricTrendEntry> trend = new ArrayList<MetricTrendEntry>();
		// The first entry shows the baseline state before any commit is replayed.
		addTrendEntry(trend, baselineCommit.getTimestamp(), allStates);

		for (long timestamp : commitTimestamps) {
			CommitDescriptor commit = new CommitDescriptor(baselineCommit.getBranchName(), timestamp);
			// The cache is updated before the entry is added, so each entry shows the state after
			// its commit.
			updateTestGapInfos(commit, pathPrefix, partitions);
			addTrendEntry(trend, timestamp, allStates);
		}
		// Add the end unless the last commit already covers it
		if (commitTimestamps.isEmpty() || CollectionUtils.getLast(commitTimestamps) < endCommit.getTimestamp()) {
			// With commits at 10 and 20 and an end of 25, entries are written at the baseline, 10,
			// 20 and 25. If the last commit is at 25, no second entry is added for 25. With no
			// commits, only the baseline and end entries exist, and their counts are equal.
			addTrendEntry(trend, endCommit.getTimestamp(), allStates);
		}
		return trend;
	}

	/** Adds the entries for the given timestamp to the trend. */
	private void addTrendEntry(List<MetricTrendEntry> trend, long timestamp, List<ETestGapState> allStates) {
		CounterSet<ETestGapState> states = cache.countStates();
		// values[i] holds the count for allStates.get(i), so a consumer must read the columns in
		// the order of the chosen state list.
		Object[] values = new Object[allStates.size()];
		for (int i = 0; i < allStates.size(); i++) {
			values[i] = states.getValue(allStates.get(i));
		}
		trend.add(new MetricTrendEntry(timestamp, values));
	}

	/** Update the infos in the cache. */
	private void updateTestGapInfos(CommitDescriptor commit, String pathPrefix, List<String> partitions)
			throws StorageException {
		String sourcePathPrefix = pathPrefix;
		// An architecture artifact path is not a source directory, so the file lookup runs with an
		// empty prefix. The result is then narrowed through the architecture's path mapping.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(pathPrefix)) {
			// in case of an architecture file we request all changed files
			sourcePathPrefix = "";
		}
		List<String> touchedFiles = calculateTouchedFiles(commit, partitions, sourcePathPrefix);
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(pathPrefix)) {
			adjustTouchedPathsForArchitecture(cache, commit, pathPrefix, touchedFiles);
		}

		// Infos of touched files are removed before fresh ones are added, so changed methods are
		// not counted twice.
		cache.invalidate(touchedFiles);

		// Both indexes are opened at the commit's timestamp, so the reloaded infos show the code
		// and tests as of that commit and not as of the end.
		MethodInfoIndex methodInfoIndex = openIndexInProject("tga-method-info", MethodInfoIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		TestInfoIndex testInfoIndex = openIndexInProject("tga-test-info", TestInfoIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		List<AssociatedMethodInfo> methodInfos = methodInfoIndex.getMethodInfosForExactPaths(touchedFiles);
		List<AssociatedMethodTimestamp> testInfos = testInfoIndex.getTestInfosForPartitionsAndExactPaths(partitions,
				touchedFiles);
		// Only touched paths are reloaded. ABAP BW entities in the new infos are aggregated before
		// they enter the cache.
		List<TestGapInfo> newInfos = createTestGapInfos(methodInfos, testInfos);
		cache.addInfos(AbapBwTestGapInfoAggregator.INSTANCE.aggregateAbapBwEntities(newInfos));

	}

	/** Calculate the list of touched files based on the delta. */
	private List<String> calculateTouchedFiles(CommitDescriptor commit, List<String> partitions, String sourcePathPrefix)
			throws StorageException {
		List<String> coverageDelta = deltaIndex.getCoveredFilesForPartitionsAndPathPrefix(commit.getTimestamp(),
				partitions, sourcePathPrefix);
		List<String> touchedFiles;
		// When the coverage delta for this commit is empty, every file the repository log records
		// under the prefix counts as touched.
		if (coverageDelta.isEmpty()) {
			List<RepositoryLogFileEntry> logFileEntries = logFileIndex.getEntriesByCommitAndPath(commit,
					sourcePathPrefix);
			touchedFiles = CollectionUtils.map(logFileEntries, x -> x.getUniformPath());
		} else {
			// When the delta has files, paths the cache reports as unchanged or tested are
			// skipped, so they keep their cached infos.
			touchedFiles = CollectionUtils.filter(coverageDelta, path -> !cache.isUnchangedOrTested(path, getLogger()));
		}
		return touchedFiles;
	}

	/**
	 * Sorts out all {@code touchedPaths} and removes all paths that are not contained in the requested architecture
	 * file.
	 */
	private void adjustTouchedPathsForArchitecture(TestGapTrendDataCache cache, CommitDescriptor commit,
			String pathPrefix, List<String> touchedPaths) throws StorageException {
		ContainerIndex containerIndex = openIndexInProject("dir", ContainerIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		// The key set of this mapping is the set of source paths that belong to the requested
		// architecture, as of the commit.
		Map<String, String> sourceToArchitecturePathMap = ArchitectureMetricsUtils.getRecursivePathMappings(containerIndex,
				pathPrefix, getLogger());

		// Touched paths outside the architecture are dropped. This changes the caller's list in
		// place, so that list must be modifiable.
		touchedPaths.removeIf(path -> !sourceToArchitecturePathMap.containsKey(path));

		// Cached paths that no longer map into the architecture are removed, so they stop counting
		// toward the trend.
		cache.invalidate(
				CollectionUtils.differenceSet(cache.getKnownPaths(), sourceToArchitecturePathMap.keySet()));
		// Paths that newly map into the architecture but are not cached yet are added as touched,
		// so the caller loads their infos for this commit.
		touchedPaths.addAll(
				CollectionUtils.differenceSet(sourceToArchitecturePathMap.keySet(), cache.getKnownPaths()));
	}
}
