package com.melnevo.service.issues;

import com.melnevo.index.utils.CsvServiceUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.supercsv.io.CsvListWriter;

/**
 * Service to perform queries against the {@link IssueHistoryIndex}.
 */
@ASolmeRioService(id = "issue-query/", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Performs query against the issue index.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "QueryResult", description = "Returns the size and list of issues for the query.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "query", required = true, description = "The query"),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "start", required = false, description = "If this parameter is given, the issues returned will start from this index (0 based), i.e. the first 'start' issues in the list will be skipped."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "max", required = false, description = "The maximal number of issues to return. May be 0."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "trend", required = false, description = "If this is set to true, the trend will be included as well."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "outputType", required = false, description = "The output type ('default' for charts and others, 'csv' for CSV export).") })
public class IssueQueryService extends SolmeRioServiceBase {

	/** The default value of the maxResult parameter. */
	private static final int MAX_RESULTS_DEFAULT = 100;

	/**
	 * The query parameter. String with the value of the query.
	 */
	public static final String QUERY_PARAMETER = "query";

	/**
	 * The startIndex parameter (0 based). We might only be interested in
	 * issues after this certain index in the sorted result list.
	 */
	public static final String START_INDEX_PARAMETER = "start";

	/**
	 * The parameter defining the max number of results that should be
	 * returned.
	 */
	public static final String MAX_RESULTS_PARAMETER = "max";

	/**
	 * Whether to include trend data in the result.
	 */
	public static final String INCLUDE_TREND_PARAMETER = "trend";

	/** The output type parameter. */
	public static final String OUTPUT_TYPE_PARAMETER = "outputType";

	/** The default output type parameter value. */
	public static final String OUTPUT_TYPE_DEFAULT_PARAMETER_VALUE = "default";

	/** The output type parameter value for the CSV export. */
	public static final String OUTPUT_TYPE_CSV_PARAMETER_VALUE = "csv";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		query.checkMethod(EHttpMethod.GET);
		query.requireParameter(QUERY_PARAMETER);
		String queryString = query.getStringParameter(QUERY_PARAMETER);

		boolean trendCsvExportMode = (OUTPUT_TYPE_CSV_PARAMETER_VALUE
				.equals(query.getStringParameter(OUTPUT_TYPE_PARAMETER, OUTPUT_TYPE_DEFAULT_PARAMETER_VALUE)));
		boolean includeTrend = query.getBooleanParameter(INCLUDE_TREND_PARAMETER) || trendCsvExportMode;

		IssueHistoryIndex index = openProjectIndex(IssueHistoryIndex.class, null);

		long start = System.nanoTime();

		int maxResults = query.getIntParameter(MAX_RESULTS_PARAMETER, MAX_RESULTS_DEFAULT);
		int startIndex = query.getIntParameter(START_INDEX_PARAMETER, 0);
		List<String> ids = Collections.emptyList();
		if (maxResults >= 0) {
			ids = querySortedIds(queryString);
		}

		List<MelnevoIssue> issues = Collections.emptyList();
		if (startIndex < ids.size()) {
			List<String> requestedIds = ids.subList(startIndex, Math.min(ids.size(), startIndex + maxResults));
			issues = CollectionUtils.mapWithException(requestedIds, issueId -> index.getById(issueId));
		}

		PairList<Long, Double> trend;
		if (includeTrend) {
			trend = IssueMetricQueryUtils.getIssueTrend(getProjectStorageSystem(), getGlobalStorageSystem(),
					queryString, 0, Long.MAX_VALUE - 1);
		} else {
			trend = null;
		}

		double queryTime = (System.nanoTime() - start) / 1000000000.0;

		if (trendCsvExportMode) {
			return CsvServiceUtils.createCsvHttpResult(
					getServiceInfo().getProjectName() + "-issue-query-result.csv",
					csvWriter -> sendIssueTrendDataToCsvWriter(trend, csvWriter));
		} else {
			return serializeObjectToHttp(new QueryResult(ids.size(), issues, trend, queryTime), query);
		}
	}

	/** Run query and return sorted IDs */
	private List<String> querySortedIds(String queryString) throws StorageException, BadRequestException {
		List<String> issueIds = IssueMetricQueryUtils.runIssueQueryNow(queryString, getProjectStorageSystem(),
				getGlobalStorageSystem());
		return CollectionUtils.sort(issueIds);
	}

	/** Send issue trend data into CSV writer */
	private static void sendIssueTrendDataToCsvWriter(PairList<Long, Double> trendList, CsvListWriter csvListWriter)
			throws IOException {
		csvListWriter.writeHeader(new String[] { "date", "issue-count" });
		SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (Pair<Long, Double> entry : trendList) {
			csvListWriter.write(dateOnlyFormat.format(entry.getFirst()), entry.getSecond().intValue());
		}
	}

	/** Simple DTO with only the most necessary issue info */
	public static class ShallowIssue {

		/** The ID. */
		private final String id;

		/** The subject / title. */
		private final String subject;

		/** The URL. */
		private final String url;

		/** Ctor. */
		public ShallowIssue(MelnevoIssue issue) {
			this.id = issue.getId();
			this.subject = issue.getSubject();
			this.url = issue.getUrl();
		}

		/** Returns the ID. */
		public String getId() {
			return id;
		}

		/** Returns the subject. */
		public String getSubject() {
			return subject;
		}

		/** Returns the URL. */
		public String getUrl() {
			return url;
		}
	}

	/**
	 * Simple DTO for issue result lists. The issues are stored as
	 * {@link ShallowIssue}s.
	 */
	public static class QueryResult {

		/** The total number of issues for this query. */
		private final int resultSize;

		/** The shallow issues. */
		private final List<ShallowIssue> issues = new ArrayList<>();

		/** The trend timestamps. */
		private final List<Long> trendTimestamps = new ArrayList<>();

		/** The trend values. */
		private final List<Double> trendValues = new ArrayList<>();

		/** The query time in seconds. */
		private final double queryTime;

		/** Ctor. */
		public QueryResult(int resultSize, List<MelnevoIssue> issues, PairList<Long, Double> trend, double queryTime) {
			this.resultSize = resultSize;
			this.issues.addAll(CollectionUtils.map(issues, ShallowIssue::new));
			if (trend != null) {
				for (int i = 0; i < trend.size(); i++) {
					this.trendTimestamps.add(trend.getFirst(i));
					this.trendValues.add(trend.getSecond(i));
				}
			}
			this.queryTime = queryTime;
		}

		/** Returns the result size. */
		public int getResultSize() {
			return resultSize;
		}

		/** Returns the query time in seconds. */
		public double getQueryTime() {
			return queryTime;
		}
	}

}
