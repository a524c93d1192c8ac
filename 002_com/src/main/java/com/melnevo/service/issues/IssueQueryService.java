/*
 * Answers GET requests in a project by running a query string against the issue history index and
 * returning the total number of matching ids, one page of issues and, on request, a trend. process
 * checks read permission, the method and the required query parameter. querySortedIds then
 * compiles the query and sorts the matching ids, a subList picks the page, and each id on that
 * page is loaded from the index. The optional trend is fetched separately for the same query
 * string. QueryResult reduces the issues to ShallowIssue objects and splits the trend pairs into
 * two parallel lists for serialization.
 */
package com.melnevo.service.issues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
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
import org.solmerio.lib.commons.collections.PairList;

/**
 * Performs queries against the issue history index.
 */
@ASolmeRioService(id = "issue-query/", scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Performs query against the issue index.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "QueryResult", description = "Returns the size and list of issues for the query.")
@ASolmeRioServiceParameterDocs({
        @ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = IssueQueryService.QUERY_PARAMETER, description = "The query", required = true),
        @ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = IssueQueryService.START_INDEX_PARAMETER, description = "If this parameter is given, the issues returned "
                + "will start from this index (0 based), i.e. the first 'start' issues in the list will be skipped.", required = false),
        @ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = IssueQueryService.MAX_RESULTS_PARAMETER, description = "The maximal number of issues to return. May be 0.", required = false),
        @ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = IssueQueryService.INCLUDE_TREND_PARAMETER, description = "If this is set to true, the trend will be included as well.", required = false) })
public class IssueQueryService extends SolmeRioServiceBase {

    /** The default max results to return. */
    private static final int MAX_RESULTS_DEFAULT = 100;

    /** The query parameter. */
    public static final String QUERY_PARAMETER = "query";

    /** Parameter for start index. */
    public static final String START_INDEX_PARAMETER = "start";

    /** Parameter for max results. */
    public static final String MAX_RESULTS_PARAMETER = "max";

    /** Parameter to define whether a trend shall be included. */
    public static final String INCLUDE_TREND_PARAMETER = "trend";

    /** {@inheritDoc} */
    @Override
    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
        // Permission is checked first, so a caller without read access is refused before the
        // method, the parameters or the index are touched.
        getPermissions().checkRead();
        query.checkMethod(EHttpMethod.GET);
        // Only the query parameter is mandatory; start and max fall back to 0 and 100 when absent.
        query.requireParameter(QUERY_PARAMETER);

        String queryString = query.getStringParameter(QUERY_PARAMETER);

        IssueHistoryIndex index = openIndexInProject("issue-history", IssueHistoryIndex.class, null);

        // Timing starts here, so queryTime covers reading the paging parameters, the id query,
        // loading the page and the trend, but not the permission check or opening the index.
        long start = System.nanoTime();
        int maxResults = query.getIntParameter(MAX_RESULTS_PARAMETER, MAX_RESULTS_DEFAULT);
        int startIndex = query.getIntParameter(START_INDEX_PARAMETER, 0);

        List<String> ids = Collections.emptyList();
        // A negative max skips the index query, leaving ids empty, so both the reported size and
        // the page are empty. A max of 0 still runs the query and reports the full count with no
        // issues.
        if (maxResults >= 0) {
            ids = querySortedIds(queryString, index);
        }

        List<MelnevoIssue> issues = Collections.emptyList();
        // A start at or past the number of matches yields no issues, while the reported result
        // size still counts every match.
        if (startIndex < ids.size()) {
            // The end is clamped to the list size; e.g. with 250 ids, start 200 and max 100 the
            // page is subList(200, min(250, 300)), ids 200 to 249, which is 50 issues.
            List<String> pageIds = ids.subList(startIndex, Math.min(ids.size(), startIndex + maxResults));

            // Only the ids on the page are loaded, one getById call each, in sorted id order.
            issues = CollectionUtils.mapWithException(pageIds, index::getById);
        }

        PairList<Long, Double> trend = null;
        // The trend depends on neither start nor max and is computed even when max is negative.
        if (query.getBooleanParameter(INCLUDE_TREND_PARAMETER)) {
            // The trend is read from the project and global storage systems, not from the index
            // opened above, using the same raw query string.
            trend = IssueMetricQueryUtils.getIssueTrend(getProjectStorageSystem(), getGlobalStorageSystem(),
                    queryString, 0, Long.MAX_VALUE - 1);
        }

        // Nanoseconds divided by 1e9 give seconds; e.g. 250,000,000 ns becomes 0.25.
        double queryTime = (System.nanoTime() - start) / 1e9;
        // ids.size() is the total number of matches, not the page length, so clients can step
        // through pages with start and max.
        return serializeObjectToHttp(new QueryResult(ids.size(), issues, trend, queryTime), query);
    }

    // Runs the query with the current wall-clock time and the preprocessor from global storage,
    // then sorts the ids so that start offsets index into one fixed ordering rather than whatever
    // order the engine returns.
    private List<String> querySortedIds(String queryString, IssueHistoryIndex index) throws StorageException,
            BadRequestException {
        try {
            return CollectionUtils
                    .sort(QueryEngine.selectIds(index, queryString, System.currentTimeMillis(),
                            IssueMetricQueryUtils.getPreprocessor(getGlobalStorageSystem())));
        } catch (QueryCompilationException | QueryParsingException e) {
            // Parse and compile errors become a BadRequestException carrying the engine message,
            // so a malformed query is reported as a client error.
            throw new BadRequestException("Could not process query: " + e.getMessage());
        }
    }

    /** The result type used by serialization. */
    public static class QueryResult {

        /** The result size of the query. */
        private final int resultSize;

        /** The result issues. */
        private final List<ShallowIssue> issues = new ArrayList<>();

        /** The trend timestamps. */
        private final List<Long> trendTimestamps = new ArrayList<>();

        /** The trend values. */
        private final List<Double> trendValues = new ArrayList<>();

        /** The duration of the query in seconds. */
        private final double queryTime;

        /** Constructor. */
        public QueryResult(int resultSize, List<MelnevoIssue> issues, PairList<Long, Double> trend, double queryTime) {
            // The result size is kept apart from the issues because the issues list holds only the
            // requested page.
            this.resultSize = resultSize;
            // Each issue is reduced to id, subject and URL, so the serialized result carries no
            // other issue fields.
            this.issues.addAll(CollectionUtils.map(issues, ShallowIssue::new));
            // A null trend, which is what process passes when the trend parameter is not set,
            // leaves both lists empty; otherwise entry i of trendTimestamps pairs with entry i of
            // trendValues.
            if (trend != null) {
                for (int i = 0; i < trend.size(); i++) {
                    trendTimestamps.add(trend.getFirst(i));
                    trendValues.add(trend.getSecond(i));
                }
            }
            this.queryTime = queryTime;
        }

        public int getResultSize() {
            return resultSize;
        }

        public double getQueryTime() {
            return queryTime;
        }
    }

    /** The shallow version of an issue used by serialization. */
    public static class ShallowIssue {

        /** The id of the issue. */
        private final String id;

        /** The subject of the issue. */
        private final String subject;

        /** The URL of issue. */
        private final String url;

        /** Constructor. */
        public ShallowIssue(MelnevoIssue issue) {
            // The three fields are copied here, so the object keeps no reference to the issue it
            // was built from.
            this.id = issue.getId();
            this.subject = issue.getSubject();
            this.url = issue.getUrl();
        }

        public String getId() {
            return id;
        }

        public String getSubject() {
            return subject;
        }

        public String getUrl() {
            return url;
        }
    }
}
