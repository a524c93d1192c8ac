package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase.TrendEntry;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Returns the history for all measured metrics as stored in the trend index, or
 * the issue metric index if this is an issue metric path. The results are
 * filtered such that only the relevant branch name and commits matching the
 * given timestamp restrictions are returned. If start and end timestamps are
 * provided, an entry is added at each of the given timestamps if a value exists there.
 * For issue metrics, there is no guarantee that all real change points within
 * the timestamp range are covered.
 * 
 */
@ASolmeRioService(id = "metric-history/", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns the metric history for a resource.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns the history of metric values for the resource given after the slash. "
		+ "The data is to be interpreted with respect to the metrics schema available via the metrics service. "
		+ "Note that the returned entries have the childMetrics attribute cleared to save transmission bandwidth.", returnValue = "List<MetricTrendEntry>")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = MetricHistoryService.START_PARAMETER_NAME, description = "The begin of the history range (in milliseconds since 1970). If not provided, begins with first available data."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = MetricHistoryService.END_PARAMETER_NAME, description = "The end of the history range (in milliseconds since 1970). If not provided, end with current date."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = MetricHistoryService.LENGTH_PARAMETER_NAME, description = "The maximal number of milliseconds of history to return (backwards from the end). "
				+ "If the end timestamp is not defined, the end is fixed at the current date. Default is unlimited."), })
public class MetricHistoryService extends ResourceServiceBase {

	/** Parameter to customize the branch used for the default start/end. */
    /* package */ static final String BRANCH_PARAMETER = "branch";

	/** The 'START' parameter name. */
	/* package */ static final String START_PARAMETER_NAME = "start";

	/** The 'END' parameter name. */
	/* package */ static final String END_PARAMETER_NAME = "end";

	/** A timestamp in the morning of January 1st, 1970: the beginning of history. */
	private static final long BEGINNING_OF_HISTORY = 1;

	/** The 'LENGTH' parameter name. */
	/* package */ static final String LENGTH_PARAMETER_NAME = "max-milliseconds";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {
		// The history access option and recursive flag are ignored. The range comes only from the
		// start, end, branch and max-milliseconds parameters.
		return getMetricHistory(query, uniformPath, getProjectStorageSystem(), getGlobalStorageSystem());
	}

	/**
	 * Returns the history of metrics for a path. A range may be defined which
	 * specifies what happens if the beginning of history is before the begin
	 * timestamp: If there is a computed value before the begin timestamp, the
	 * returned history will contain the value having the nearest timestamp but
	 * with a timestamp exactly equal to the begin timestamp. If there is no
	 * value before begin timestamp, the history will start with the first value
	 * after the begin timestamp. The same holds for the end timestamp.
	 * <p>
	 * Conceptually, this means that all values before the begin timestamp (but
	 * after the nearest value before the begin timestamp) and after the end
	 * timestamp (but before the first one after the end timestamp) are ignored.
	 * 
	 * The returned entries have the childMetrics attribute cleared. The
	 * childMetrics value must be accessed in a separate request if required.
	 */
	/* package */ static List<MetricTrendEntry> getMetricHistory(HttpQuery query, String uniformPath,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, BadRequestException {
		// Start comes from the start parameter, or from the branch parameter (falling back to the
		// default branch) at BEGINNING_OF_HISTORY.
		CommitDescriptor startCommit = getStartCommit(query, projectStorageSystem);
		long now = DateUtils.getNow().getTime();
		// End comes from the end parameter, or from the branch parameter at the current time.
		CommitDescriptor endCommit = getEndCommit(query, projectStorageSystem, now);

		// limit the history range if requested
		long maxMilliseconds = query.getLongParameter(LENGTH_PARAMETER_NAME, -1);
		// Non-positive or absent max-milliseconds leaves both boundaries as parsed. A positive
		// value replaces both boundaries, using the timestamps only and keeping each boundary's
		// branch.
		if (maxMilliseconds > 0) {
			// The end parameter is read here as a plain long, not through parseCommit. Example:
			// now=10000 and no end gives an end of 10001.
			endCommit = new CommitDescriptor(endCommit.getBranchName(), 1 + query.getLongParameter(END_PARAMETER_NAME, now));
			// Example: end=10001 and max=3000 give start=7001. With max=20000 the start clamps to
			// 1, so addValueForBoundaries adds no start entry.
			startCommit = new CommitDescriptor(startCommit.getBranchName(),Math.max(BEGINNING_OF_HISTORY, endCommit.getTimestamp()-maxMilliseconds));
		}

		// get history
		List<TrendEntry<Object[]>> elementHistory = extractMetricHistory(uniformPath, startCommit, endCommit,
				projectStorageSystem, globalStorageSystem);

		// Boundary entries are inserted by list position, so the list is sorted afterwards to put
		// everything in the order TrendEntry defines.
		addValueForBoundaries(uniformPath, startCommit, endCommit, elementHistory, projectStorageSystem);
		Collections.sort(elementHistory);
		return createResult(elementHistory);
	}

	/** Creates and validates the end {@link CommitDescriptor} from the given query parameter. */
	/* package */ static CommitDescriptor getEndCommit(HttpQuery query, SchemaAwareStorageSystem projectStorageSystem,
			long now) throws BadRequestException, StorageException {
		CommitDescriptor endCommit;
		String endString = query.getStringParameter(END_PARAMETER_NAME);
		if (endString != null) {
			// parseCommit is given a supplier for the commit-descriptor index rather than an
			// opened index.
			endCommit = parseCommit(endString,
					() -> projectStorageSystem.openIndex("commit-descriptors", CommitDescriptorIndex.class, null));
		} else {
			String branch = query.getStringParameter(BRANCH_PARAMETER, getDefaultBranchName(projectStorageSystem));
			endCommit = new CommitDescriptor(branch, now);
		}
		return endCommit;
	}

	/** Validates the start {@link CommitDescriptor} from the given query parameter. */
	private static CommitDescriptor getStartCommit(HttpQuery query, SchemaAwareStorageSystem projectStorageSystem)
			throws BadRequestException, StorageException {
		CommitDescriptor startCommit;
		String startString = query.getStringParameter(START_PARAMETER_NAME);
		if (startString != null) {
			startCommit = parseCommit(startString,
					() -> projectStorageSystem.openIndex("commit-descriptors", CommitDescriptorIndex.class, null));
		} else {
			String branch = query.getStringParameter(BRANCH_PARAMETER, getDefaultBranchName(projectStorageSystem));
			startCommit = new CommitDescriptor(branch, BEGINNING_OF_HISTORY);
		}
		return startCommit;
	}

	/**
	 * Convert the history containing {@link Object} values to a serializable
	 * form.
	 */
	private static List<MetricTrendEntry> createResult(List<TrendEntry<Object[]>> elementHistory) {
		List<MetricTrendEntry> serializableElementHistory = new ArrayList<>();
		for (TrendEntry<Object[]> entry : elementHistory) {
			long timestamp = entry.getTimestamp();
			Object[] value = entry.getValue();
			serializableElementHistory.add(new MetricTrendEntry(timestamp, value));
		}
		return serializableElementHistory;
	}

	/** Extract the metric history from the right index. */
	private static List<TrendEntry<Object[]>> extractMetricHistory(String uniformPath, CommitDescriptor start,
			CommitDescriptor end, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException, BadRequestException {
		MetricTrendIndex trendIndex;
		// Process artifact paths are checked before issue metric paths. Issue metric paths skip
		// the commit walk and read their own index directly.
		if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)) {
			trendIndex = projectStorageSystem.openIndex("process-metric-trend",
					ProcessArtifactIndexes.PROCESS_METRICS_TREND_INDEX_TYPE,
					null);
		} else if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			return IssueMetricQueryUtils.getIssueMetricHistory(uniformPath, start.getTimestamp(), end.getTimestamp(),
					projectStorageSystem, globalStorageSystem);
		} else {
			trendIndex = projectStorageSystem.openIndex("metric-trend", MetricTrendIndex.class, null);
		}

		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openIndex("commit-descriptors",
				CommitDescriptorIndex.class, null);
		// Limits the end to the last real commit before it, but not earlier than the start
		// timestamp. If there is no such commit, the requested end is used unchanged.
		CommitDescriptor realEnd = commitDescriptorIndex.getFirstActualCommitBefore(end, start.getTimestamp())
				.orElse(end);

		// Only first-parent commits from realEnd back to the start timestamp are considered, so
		// merged-in side branches add no entries.
		List<CommitDescriptor> relevantCommits = commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(realEnd,
				start.getTimestamp());

		return trendIndex.extractTrend(uniformPath, relevantCommits);

	}

	/**
	 * Adds a value exactly at the beginning and end timestamps if there is no
	 * such value yet. This is to make clear that the same value holds to
	 * beginning and the end of the range.
	 */
	private static void addValueForBoundaries(String uniformPath, CommitDescriptor start, CommitDescriptor end,
			List<TrendEntry<Object[]>> elementHistory, SchemaAwareStorageSystem projectStorageSystem) throws StorageException {

		// Besides the reason below, getMetricEntry would throw a StorageException here, because
		// issue metric paths are rejected by openMetricDirectoryIndex.
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			// Do not add any entries for issue metrics; only actual changes according to the
			// issue metric index change points are returned.
			return;
		}

		// start entry
		if (start.getTimestamp() != BEGINNING_OF_HISTORY) {
			// A start at BEGINNING_OF_HISTORY never gets a boundary entry. Any other start gets
			// one unless the first entry already has exactly that timestamp.
			if (elementHistory.isEmpty() || elementHistory.get(0).getTimestamp() != start.getTimestamp()) {
				// If no metric value exists at the start time, nothing is inserted.
				addTrendEntry(uniformPath, start, elementHistory, 0, projectStorageSystem);
			}
		}

		// end entry
		if (elementHistory.isEmpty() || CollectionUtils.getLast(elementHistory).getTimestamp() != end.getTimestamp()) {
			CommitDescriptor endDescriptor = end;
			// Ends in the future, such as now+1 from the max-milliseconds branch, are read at the
			// current time instead. The check above still compares against the unclamped end
			// timestamp.
			if (end.getTimestamp() > System.currentTimeMillis()) {
				// set to current time
				endDescriptor = new CommitDescriptor(end.getBranchName(), DateUtils.getNow().getTime());
			}
			// The entry is appended at the end of the list.
			addTrendEntry(uniformPath, endDescriptor, elementHistory, elementHistory.size(), projectStorageSystem);
		}

	}

	/**
	 * Adds an additional entry for the given commit at the specified
	 * position.
	 */
	private static void addTrendEntry(String uniformPath, CommitDescriptor commit,
			List<TrendEntry<Object[]>> elementHistory, int insertionPos, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		// Null means the path had no metric entry at that time, and then the list stays unchanged.
		MetricDirectoryEntry startEntry = getMetricEntry(uniformPath, commit, projectStorageSystem);
		if (startEntry == null) {
			return;
		}
		Object[] values = startEntry.getValues();
		// The entry carries the requested boundary timestamp, not the timestamp at which the value
		// was computed. This lets the last known value appear exactly at the boundary.
		TrendEntry<Object[]> trendEntry = new TrendEntry<>(commit.getTimestamp(), values);

		elementHistory.add(insertionPos, trendEntry);
	}

	/**
	 * Helper method retrieving the corresponding {@link MetricDirectoryEntry} for
	 * the given uniform path and {@link CommitDescriptor}.
	 */
	private static MetricDirectoryEntry getMetricEntry(String uniformPath, CommitDescriptor commit,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// Reads the index state on the commit's branch as of the commit's timestamp.
		HistoryAccessOption historyOption = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		MetricDirectoryIndex index = openMetricDirectoryIndex(uniformPath, projectStorageSystem, historyOption);
		return index.getValue(uniformPath);
	}
}
