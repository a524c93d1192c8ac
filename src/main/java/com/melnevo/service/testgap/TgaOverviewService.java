/*
 * Lists coverage sources for one project: its own test partitions first, then any cross-annotation
 * projects. For each source it reports the earliest and latest coverage upload between the
 * baseline and end timestamps, limited to the request's target path. For sources with uploads, it
 * also adds a message for the first and last upload. processCrossAnnotationQuery stores the values
 * it parses from the request in instance fields, and the two handler methods and
 * createCoverageSourceInfo read those fields. This means the fields must be set before either
 * handler runs.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.CoverageSourceInfo;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;
import com.melnevo.service.testgap.query.CoverageSourceOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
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
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Returns a list of metadata about coverage sources (partitions and cross-annotation projects), including timestamp
 * information per coverage source.
 */
@ASolmeRioService(id = "tga-overview", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns information about coverage sources (partitions and cross-annotation projects). Respects the path given in the target.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<CoverageSourceInfo>|String", description = "List of metadata about coverage sources. " +
		"Returns a serialized error string if one of the referenced cross-annotation projects is not accessible for the requester")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "end", required = true, description = "The end timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "baseline", required = true, description = "The baseline timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "executionOnly", description = "If this parameter is given, the service disregards code changes and only assesses execution of methods."),
		@ASolmeRioServiceParameterDoc(name = "partitions", description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider."),
		@ASolmeRioServiceParameterDoc(name = "allPartitions", description = "If this is true, all available test coverage partitions are considered."),
		@ASolmeRioServiceParameterDoc(name = "project", description = "This parameter may be given multiple times. Specifies further Melnevo projects from which to consider test coverage.")
})
public class TgaOverviewService extends CrossAnnotationServiceBase {

	// These fields are per-request state. They are written at the start of
	// processCrossAnnotationQuery and read by the helper methods.
	private long baselineTimestamp;

	private CommitDescriptor endCommit;

	private String pathPrefix;
	private CoverageSourceOptions coverageSourceOptions;
	private ProjectIndex projectIndex;

	@Override
	public HttpResult processCrossAnnotationQuery(HttpQuery query) throws ServiceException, StorageException {
		coverageSourceOptions = CoverageSourceOptions.createFromHttpQuery(query);
		// Only the baseline commit's timestamp is kept. Every branch-specific lookup uses the end
		// commit's branch.
		baselineTimestamp = TimeIntervalBasedServiceUtils
				.getBaselineCommit(query, this::openCommitDescriptorIndex).getTimestamp();
		endCommit = TimeIntervalBasedServiceUtils.getEndCommit(query, this::openCommitDescriptorIndex);
		// The request target acts as a path prefix that restricts which coverage statistics are
		// counted.
		pathPrefix = query.getTarget();
		// Cross-annotation project names are resolved against this global project index.
		projectIndex = openGlobalIndex(ProjectIndex.class, null);

		List<CoverageSourceInfo> resultList = new ArrayList<>();
		// Native partitions always come before cross-annotation projects in the result.
		resultList.addAll(handleNativeCoverageSources());
		resultList.addAll(handleCrossAnnotationProjects());

		return serializeObjectToHttp(resultList, query);
	}

	private List<CoverageSourceInfo> handleNativeCoverageSources() throws StorageException {
		// The index is read as of the end commit's branch and timestamp, so the listed partitions
		// are those present at the end of the interval.
		MethodLastTestedIndex testInfoIndex = openProjectIndex(MethodLastTestedIndex.class,
				HistoryAccessOption.readTimestamp(endCommit.getBranchName(), endCommit.getTimestamp()));
		List<String> partitions = coverageSourceOptions.getPartitions(testInfoIndex);
		// The delta index is opened without a history option. The interval and path prefix are
		// passed to the statistics query instead.
		TestCoverageDeltaIndex index = openProjectIndex(TestCoverageDeltaIndex.class, null);

		Map<String, LongSummaryStatistics> statisticsMap = index
				.getTestSummaryStatistics(baselineTimestamp, endCommit.getTimestamp(), partitions, pathPrefix);

		List<CoverageSourceInfo> resultList = new ArrayList<>();
		// The result has one entry per partition, in the order the coverage options return them.
		for (String currentPartition : partitions) {
			LongSummaryStatistics currentSummaryStatistics = statisticsMap.get(currentPartition);
			resultList.add(createCoverageSourceInfo(currentSummaryStatistics, currentPartition, false));
		}
		return resultList;
	}

	/** Checks for coverage partitions in cross-annotation projects. */
	protected List<CoverageSourceInfo> handleCrossAnnotationProjects() throws StorageException, ServiceException {
		Collection<String> crossAnnotationProjects = coverageSourceOptions.getCrossAnnotationProjects(projectIndex);

		// Aliases are resolved and read permission is checked for each project. If any project is
		// unreadable, a ServiceException ends the whole request. The names paired with the indexes
		// are the resolved names.
		PairList<String, TestCoverageDeltaIndex> crossAnnotationIndexes = TgaServiceUtils
				.getCrossAnnotationIndexes(crossAnnotationProjects, TestCoverageDeltaIndex.class, getServiceInfo());

		List<CoverageSourceInfo> resultList = new ArrayList<>();
		for (int i = 0; i < crossAnnotationIndexes.size(); i++) {
			TestCoverageDeltaIndex index = crossAnnotationIndexes.getSecond(i);
			// A cross-annotation project's statistics are not split by partition, so each project
			// becomes a single source named after the project.
			resultList.add(createCoverageSourceInfo(index
					.getTestSummaryStatistics(baselineTimestamp, endCommit.getTimestamp(), pathPrefix),
					crossAnnotationIndexes.getFirst(i), true));
		}

		return resultList;
	}

	/**
	 * Creates coverage source info for period defined by commits of timestamps baseLineTimestamp and endTimestamp for
	 * the statistics and the isCrossAnnotationProject parameter.
	 */
	private CoverageSourceInfo createCoverageSourceInfo(LongSummaryStatistics currentSummaryStatistics,
														String currentPartition, boolean isCrossAnnotationProject) throws StorageException {
		// The log index of the current project is used for every source. Entries are looked up on
		// the end commit's branch.
		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);

		Pair<Long, Long> minMaxValues = getMinAndMaxValuesFromStatistics(currentSummaryStatistics);
		long firstTimestamp = minMaxValues.getFirst();
		long lastTimestamp = minMaxValues.getSecond();

		// A source with no uploads in the interval keeps empty messages and the -1 timestamps.
		String firstMessage = "";
		String lastMessage = "";
		if (currentSummaryStatistics.getCount() > 0) {
			// The lookup pairs the end branch with the upload timestamp. An upload made on another
			// branch therefore finds no entry, and the lookup yields null.
			RepositoryLogEntry logEntryFirst = logIndex
					.getEntry(new CommitDescriptor(endCommit.getBranchName(), firstTimestamp));
			firstMessage = determineCoverageMessage(logEntryFirst, isCrossAnnotationProject);

			RepositoryLogEntry logEntryLast = logIndex
					.getEntry(new CommitDescriptor(endCommit.getBranchName(), lastTimestamp));
			lastMessage = determineCoverageMessage(logEntryLast, isCrossAnnotationProject);
		}

		return new CoverageSourceInfo(currentPartition, firstTimestamp, lastTimestamp, isCrossAnnotationProject,
				firstMessage, lastMessage);
	}

	/** Determines coverage import message for uploads to the partition. */
	private static String determineCoverageMessage(RepositoryLogEntry logEntry, boolean isCrossAnnotationProject) {
		// For cross-annotation sources, a fixed text is returned and the log entry is ignored.
		if (isCrossAnnotationProject) {
			return "Upload for other project";
		}
		// If the coverage was uploaded to a different branch, the timestamps should be non-equal, or we
		// did not find some log data.
		if (logEntry == null) {
			return "Upload to other branch";
		} else {
			return logEntry.getMessage();
		}
	}

	/** Gets min and max values from given statistics. */
	private static Pair<Long, Long> getMinAndMaxValuesFromStatistics(LongSummaryStatistics statistics) {
		// if the test statistics are empty, both min and max is -1
		if (statistics.getCount() == 0) {
			// The -1 pair marks "no uploads". Without it, the empty statistics would report
			// Long.MAX_VALUE as min and Long.MIN_VALUE as max.
			return new Pair<Long, Long>(-1L, -1L);
		} else {
			// For example, uploads at timestamps 100, 250 and 400 give the pair (100, 400).
			return new Pair<Long, Long>(statistics.getMin(), statistics.getMax());
		}
	}

}
