package org.solmerio.engine.service.issue;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase.TrendEntry;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Runs queries on the issues of a project (the {@link IssueHistoryIndex}) and
 * computes the issue metrics: an issue metric (path below
 * {@link IssueMetricIndex#ISSUE_METRIC_PATH_PREFIX}) counts the issues its
 * query matches.
 */
public class IssueMetricQueryUtils {

	/** Returns the ids of the issues currently matching the query. */
	public static List<String> runIssueQueryNow(String query, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException, BadRequestException {
		return runIssueQuery(query, System.currentTimeMillis(), projectStorageSystem);
	}

	/** Returns the ids of the issues matching the query at the given time. */
	private static List<String> runIssueQuery(String query, long timestamp,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException, BadRequestException {
		IssueHistoryIndex index = projectStorageSystem.openIndex(IssueHistoryIndex.INDEX_NAME,
				IssueHistoryIndex.class, null);
		try {
			return QueryEngine.selectIds(index, StringUtils.emptyIfNull(query), timestamp,
					IQueryPreprocessor.empty());
		} catch (QueryParsingException | QueryCompilationException e) {
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}
	}

	/** Returns the number of issues matching the query at each of the given times, as trend. */
	public static PairList<Long, Double> getIssueTrend(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, String query, long startTimestamp, long endTimestamp)
			throws StorageException, BadRequestException {
		PairList<Long, Double> trend = new PairList<>();
		for (long timestamp : getTrendTimestamps(startTimestamp, endTimestamp)) {
			trend.add(timestamp, (double) runIssueQuery(query, timestamp, projectStorageSystem).size());
		}
		return trend;
	}

	/** Returns the metric entry of the issue metric at the given time: the number of matching issues. */
	public static MetricDirectoryEntry getIssueMetricEntry(String uniformPath, long timestamp,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, BadRequestException {
		String query = getQuery(uniformPath, projectStorageSystem);
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath, IssueMetricIndex.createMetricSchema());
		entry.setValues(new Object[] { (double) runIssueQuery(query, timestamp, projectStorageSystem).size() });
		return entry;
	}

	/**
	 * Returns the history of the issue metric: its values (as in the schema of
	 * {@link IssueMetricIndex#createMetricSchema()}) at the start and the end of
	 * the range.
	 */
	public static List<TrendEntry<Object[]>> getIssueMetricHistory(String uniformPath, long startTimestamp,
			long endTimestamp, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException, BadRequestException {
		String query = getQuery(uniformPath, projectStorageSystem);
		List<TrendEntry<Object[]>> history = new ArrayList<>();
		for (long timestamp : getTrendTimestamps(startTimestamp, endTimestamp)) {
			history.add(new TrendEntry<>(timestamp,
					new Object[] { (double) runIssueQuery(query, timestamp, projectStorageSystem).size() }));
		}
		return history;
	}

	/** Returns the start and the end of the range, the end limited to now. */
	private static List<Long> getTrendTimestamps(long startTimestamp, long endTimestamp) {
		List<Long> timestamps = new ArrayList<>();
		timestamps.add(startTimestamp);
		long end = Math.min(endTimestamp, System.currentTimeMillis());
		if (end > startTimestamp) {
			timestamps.add(end);
		}
		return timestamps;
	}

	/** Returns the query of the issue metric of the path. */
	private static String getQuery(String uniformPath, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException, BadRequestException {
		String name = StringUtils.stripPrefix(uniformPath, IssueMetricIndex.ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR);
		IssueMetricDescriptor descriptor = projectStorageSystem
				.openIndex(IssueMetricIndex.INDEX_NAME, IssueMetricIndex.class, null).getValue(name);
		if (descriptor == null) {
			throw new BadRequestException("No issue metric " + uniformPath);
		}
		return descriptor.getQuery();
	}
}
