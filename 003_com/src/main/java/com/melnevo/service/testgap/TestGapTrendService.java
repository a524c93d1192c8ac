/*
 * Builds a trend of Test Gap state counts over the default-branch commits between a baseline
 * commit and an end commit. processTestGapQuery opens three indexes into fields, and buildTrend
 * then fills the cache field with the infos at the baseline. For each later commit, buildTrend
 * updates only the paths that commit touched and records one trend entry from the cache's state
 * counts. The fields are reset on each query, so the helpers rely on processTestGapQuery having
 * set them before buildTrend runs.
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
 * Calculates the data of a Test Gap trend.
 */
@ASolmeRioService(
		id = TestGapTrendService.SERVICE_NAME,
		scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Calculates the data needed to render Test Gap and execution trend charts.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "(List<MetricTrendEntry>|String)", description = "Returns a Test Gap trend or an error message in case of permission "
		+ "problems.")
public class TestGapTrendService extends TestGapServiceBase {

	/** The name of the service. */
	public static final String SERVICE_NAME = "tga-trend";

	/** Index of all commits known in the repository. */
	private RepositoryLogIndex logIndex;

	/** Index for coverage deltas between commits. */
	private TestCoverageDeltaIndex deltaIndex;

	/** Index for all files contained in commits. */
	private RepositoryLogFileIndex logFileIndex;

	/** Data cache used for calculating the trend. */
	private TestGapTrendDataCache cache;

	/**
	 * The three indexes are opened without a history option and stored in fields that the private
	 * helpers read, so they must be set before buildTrend is called.
	 */
	@Override
	public HttpResult processTestGapQuery(HttpQuery query) throws ServiceException, StorageException {
		CommitDescriptor baseline = getBaselineCommit(query);
		List<ExecutedMethodIndex> crossAnnotationIndexes = getCrossAnnotationIndexes(query);
		boolean executionOnly = isExecutionOnlyQuery(query);

		logIndex = openIndexInProject("repository-log", RepositoryLogIndex.class, null);
		deltaIndex = openIndexInProject("test-delta", TestCoverageDeltaIndex.class, null);
		logFileIndex = openIndexInProject("repository-log-file", RepositoryLogFileIndex.class, null);
		return serializeObjectToHttp(
				buildTrend(baseline, getEndCommit(query), getPartitions(query), getPathPrefix(query), executionOnly,
						crossAnnotationIndexes), query);
	}

	/**
	 * The result holds one entry for the baseline, one per default-branch commit in the range, and
	 * possibly a final entry at the end timestamp.
	 */
	private List<MetricTrendEntry> buildTrend(CommitDescriptor baselineCommit, CommitDescriptor endCommit,
			List<String> partitions, String pathPrefix, boolean executionOnly,
			List<ExecutedMethodIndex> crossAnnotationIndexes) throws StorageException {
		String defaultBranchName = getDefaultBranchName();
		// Both bounds are offset by one, and the baseline is counted separately as the first
		// entry. Commits on other branches are dropped and only their timestamps are kept.
		List<Long> commitTimestamps = CollectionUtils.filterAndMap(
				logIndex.getEntries(baselineCommit.getTimestamp() + 1, endCommit.getTimestamp() + 1),
				repositoryLogEntry -> repositoryLogEntry.getCommit().getBranchName().equals(defaultBranchName),
				CommitAssociatedObjectBase::getTimestamp);
		// The state list fixes both which counts are taken and the column order of every entry's
		// values.
		List<ETestGapState> allStates = ETestGapState.TEST_GAP_TREE_MAP_STATES;
		if (executionOnly) {
			allStates = ETestGapState.EXECUTION_TREE_MAP_STATES;
		}

		// The baseline infos are read at the baseline's own branch and timestamp, while later
		// commits are all read on the default branch.
		List<TestGapInfo> baselineInfos = createRelevantTestGapInfos(partitions, pathPrefix,
				HistoryAccessOption.readTimestamp(baselineCommit.getBranchName(), baselineCommit.getTimestamp()));
		cache = new TestGapTrendDataCache(baselineCommit.getTimestamp(), executionOnly, crossAnnotationIndexes);
		cache.addInfos(baselineInfos);
		List<MetricTrendEntry> trend = new ArrayList<>();
		addTrendEntry(trend, baselineCommit.getTimestamp(), allStates);

		// Each commit changes the cache, which is cumulative, and its entry is counted right after
		// that update.
		for (long timestamp : commitTimestamps) {
			CommitDescriptor commit = new CommitDescriptor(defaultBranchName, timestamp);
			updateTestGapInfos(commit, pathPrefix, partitions);
			addTrendEntry(trend, timestamp, allStates);
		}

		// This keeps the trend reaching the end timestamp. For example, if the last commit is at
		// 500 and the end is at 600, an entry at 600 repeats the counts after 500. With no commits
		// at all, the end entry repeats the baseline counts.
		if (commitTimestamps.isEmpty() || CollectionUtils.getLast(commitTimestamps) < endCommit.getTimestamp()) {
			addTrendEntry(trend, endCommit.getTimestamp(), allStates);
		}

		return trend;
	}

	/**
	 * Counts every state over the whole cache and stores them in the order of allStates, so index
	 * i of the values always belongs to allStates.get(i).
	 */
	private void addTrendEntry(List<MetricTrendEntry> trend, long timestamp, List<ETestGapState> allStates) {
		CounterSet<ETestGapState> states = cache.countStates();
		Object[] values = new Object[allStates.size()];
		for (int i = 0; i < allStates.size(); i++) {
			values[i] = states.getValue(allStates.get(i));
		}
		trend.add(new MetricTrendEntry(timestamp, values));
	}

	/**
	 * Given a commit, updates all infos in the cache. This does not require a full scan
	 * and instead uses the file delta to only update files that have changed during
	 * this commit.
	 */
	private void updateTestGapInfos(CommitDescriptor commit, String pathPrefix, List<String> partitions)
			throws StorageException {
		// For an architecture path the source lookup uses an empty prefix, and
		// adjustTouchedPathsForArchitecture then narrows the paths to those mapped to the
		// architecture prefix.
		String sourcePathPrefix = pathPrefix;
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(pathPrefix)) {
			sourcePathPrefix = "";
		}

		List<String> touchedFiles = calculateTouchedFiles(commit, partitions, sourcePathPrefix);
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(pathPrefix)) {
			adjustTouchedPathsForArchitecture(cache, commit, pathPrefix, touchedFiles);
		}

		// Remove the cached entries of the touched files before adding their new infos
		cache.invalidate(touchedFiles);

		// Both indexes are read at this commit's timestamp, so the new infos reflect the code and
		// tests as of this commit.
		MethodInfoIndex methodInfoIndex = openIndexInProject("tga-method-info", MethodInfoIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		TestInfoIndex testInfoIndex = openIndexInProject("tga-test-info", TestInfoIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		// Only touched paths are queried. Paths the cache still holds from earlier commits keep
		// their previous infos.
		List<AssociatedMethodInfo> methodInfos = methodInfoIndex.getMethodInfosForExactPaths(touchedFiles);
		List<AssociatedMethodTimestamp> testInfos = testInfoIndex.getTestInfosForPartitionsAndExactPaths(partitions,
				touchedFiles);
		List<TestGapInfo> newInfos = createTestGapInfos(methodInfos, testInfos);
		// ABAP BW entities are aggregated before being cached, the same form the infos take when
		// they are added.
		cache.addInfos(AbapBwTestGapInfoAggregator.INSTANCE.aggregateAbapBwEntities(newInfos));
	}

	/**
	 * If the coverage delta for this commit is empty, the touched files are the files the commit
	 * changed. Otherwise they are the covered files that the cache does not report as unchanged or
	 * tested.
	 */
	private List<String> calculateTouchedFiles(CommitDescriptor commit, List<String> partitions, String sourcePathPrefix)
			throws StorageException {
		List<String> coverageDelta = deltaIndex.getCoveredFilesForPartitionsAndPathPrefix(commit.getTimestamp(),
				partitions, sourcePathPrefix);
		List<String> touchedFiles;
		if (coverageDelta.isEmpty()) {
			List<RepositoryLogFileEntry> logFileEntries = logFileIndex.getEntriesByCommitAndPath(commit, sourcePathPrefix);
			touchedFiles = CollectionUtils.map(logFileEntries, RepositoryLogFileEntry::getUniformPath);
		} else {
			touchedFiles = CollectionUtils.filter(coverageDelta, path -> !cache.isUnchangedOrTested(path, getLogger()));
		}
		return touchedFiles;
	}

	/**
	 * Restricts the touched paths to the source paths mapped to the architecture path
	 * prefix, invalidates cached paths that are no longer mapped and adds mapped paths
	 * that are not yet known to the cache.
	 */
	private void adjustTouchedPathsForArchitecture(TestGapTrendDataCache cache, CommitDescriptor commit, String pathPrefix,
			List<String> touchedPaths) throws StorageException {
		// The container index is read at the commit so that the path mapping matches the code at
		// that point.
		ContainerIndex containerIndex = openIndexInProject("dir",
				ContainerIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));

		Map<String, String> sourceToArchitecturePathMap = ArchitectureMetricsUtils
				.getRecursivePathMappings(containerIndex, pathPrefix, getLogger());
		// The list is edited in place and the caller uses the result, so touchedPaths must be
		// modifiable.
		touchedPaths.removeIf(path -> !sourceToArchitecturePathMap.containsKey(path));
		// Cached paths that are no longer mapped to the architecture prefix are dropped, so they
		// stop counting.
		cache.invalidate(CollectionUtils.differenceSet(cache.getKnownPaths(), sourceToArchitecturePathMap.keySet()));
		// Mapped paths the cache has never seen are added as touched, so their infos get loaded
		// even when the commit did not change them.
		touchedPaths.addAll(CollectionUtils.differenceSet(sourceToArchitecturePathMap.keySet(), cache.getKnownPaths()));
	}
}
