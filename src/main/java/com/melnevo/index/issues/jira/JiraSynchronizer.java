/*
 * Pulls issues from a JIRA REST search endpoint and then rebuilds earlier versions of each issue
 * from its change log. Retrieval first asks the search for a single result to learn the total
 * count. It then splits that range across one or two retriever tasks on a thread pool and gathers
 * their lists in submission order. init has to run before retrieval, because it resolves the
 * configured custom field names to ids and builds the parser that counting, retrieval and the
 * history step all use.
 */
package com.melnevo.index.issues.jira;

import com.google.gson.JsonSyntaxException;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.TrackerSynchronizerBase;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Synchronizes an IssueIndex from JIRA.
 */
@ASolmeRioProcessor(description = "Synchronizes an IssueIndex from Jira.")
public class JiraSynchronizer extends TrackerSynchronizerBase<MelnevoIssue> {

	/** Maximum time to wait for a single retriever thread */
	private static final int THREAD_TIMEOUT_IN_MINUTES = 120;

	/** Search for issues path */
	private static final String SEARCH_PATH = "rest/api/2/search";

	/** The path under which the issues can be viewed */
	private static final String ISSUE_PATH = "browse/";

	/**
	 * List of all cookie strings that are used for authorization
	 */
	private final List<String> cookieStringList = new ArrayList<>();

	/**
	 * Issue parser
	 */
	private JiraIssueParser issueParser;

	/**
	 * All custom fields
	 */
	private List<CustomJiraField> customJiraFields = new ArrayList<>();

	/**
	 * Custom field mapping
	 */
	private Map<String, CustomJiraField> customJiraFieldsById = new HashMap<>();

	/** Add a cookie */
	@ASolmeRioParameter(name = "cookie", description = "Adds a cookie.")
	public void addCookie(
			@ASolmeRioAttribute(name = "cookie-string", description = "Cookie string to be parsed") String cookieString) {
		// Strings are stored unparsed; every later context build and the custom field lookup
		// receive the whole list.
		this.cookieStringList.add(cookieString);
	}

	/**
	 * Creates a valid context that can be used to authenticate and retrieve the
	 * specific headers
	 */
	private HttpClientContext getContext() throws URISyntaxException {
		// Builds a new context on each call, so every retriever and the count request get their
		// own auth cache and cookie store.
		return getContext(this.url, this.userName, this.password, this.cookieStringList);
	}

	@Override
	protected List<MelnevoIssue> retrieveUpdatedIssues(long lastScanTimestamp) throws BugTrackerException {
		try {

			// A zero count also comes back when the count response is not valid JSON, which ends
			// the run as "nothing to do".
			int totalIssues = getTotalIssues(lastScanTimestamp);
			if (totalIssues == 0) {
				getLogger().info("Nothing to do");
				return CollectionUtils.emptyList();
			}
			setOverallWork(totalIssues);
			getLogger().info("Issues to retrieve: " + totalIssues);

			// Pool size comes from the same getNumberOfThreads call that
			// createAndStartRetrieverCallables makes, so each retriever task gets its own thread.
			ExecutorService executor = Executors.newFixedThreadPool(getNumberOfThreads(totalIssues));
			try {
				List<Future<JiraIssueRetrievalResult>> retrievedIssueFutures = createAndStartRetrieverCallables(executor,
						lastScanTimestamp, totalIssues);

				List<MelnevoIssue> result = collectResultsFromFutures(retrievedIssueFutures);

				getLogger().info("Retrieved " + result.size() + " issues.");

				if (result.size() != totalIssues) {
					getLogger().warn("Retrieved " + result.size() + " but planned to retrieve " + totalIssues);
				}

				// JIRA might return less issues than totalIssues.
				// Only the log reports this.
				return result;
			} finally {
				// Shutting down in finally stops the pool from taking new work even when
				// collection throws; it does not interrupt retrievers that are still running.
				executor.shutdown();
			}
		} catch (IOException | URISyntaxException | InterruptedException | ExecutionException
				| TimeoutException e) {
			// Checked failures from counting, URI building and waiting on futures are all wrapped
			// into one BugTrackerException.
			throw new BugTrackerException("Error during issue retrieval", e);
		}

	}

	private List<Future<JiraIssueRetrievalResult>> createAndStartRetrieverCallables(ExecutorService executor,
			Long lastScanTimestamp, int totalIssues) throws URISyntaxException {
		int threadCount = getNumberOfThreads(totalIssues);
		// Integer division, with the remainder going to the last range. For 2501 issues and 2
		// threads, issuesPerThread is 1250, so thread 0 gets [0,1250) and thread 1 gets
		// [1250,2501).
		int issuesPerThread = totalIssues / threadCount;
		List<Future<JiraIssueRetrievalResult>> retrievedIssueFutures = new ArrayList<>();
		int issueOffset = 0;
		for (int i = 0; i < threadCount; i++) {
			int issueLimit = issueOffset + issuesPerThread;
			if (i == threadCount - 1) {
				// Put rest into last thread
				issueLimit = totalIssues;
			}

			// Each retriever gets its own URIBuilder and context, so no builder is shared;
			// getTotalIssues, for example, sets maxResults on its own builder.
			JiraIssueRetriever retriever = new JiraIssueRetriever(i, getURIBuilder(lastScanTimestamp), getContext(),
					issueParser, getLogger());

			retriever.setIssueRange(issueOffset, issueLimit);

			retrievedIssueFutures.add(executor.submit(retriever));
			// The next range starts at the previous limit, so ranges are contiguous and never
			// overlap.
			issueOffset = issueLimit;
		}
		return retrievedIssueFutures;
	}

	private List<MelnevoIssue> collectResultsFromFutures(List<Future<JiraIssueRetrievalResult>> retrievedIssueFutures)
			throws InterruptedException, BugTrackerException, ExecutionException, TimeoutException {
		List<MelnevoIssue> retrievedIssues = new ArrayList<>();
		int index = 0;

		// Collect Results here!
		for (Future<JiraIssueRetrievalResult> future : retrievedIssueFutures) {
			// Futures are awaited in submission order, each for up to 120 minutes. A later
			// future's timeout only starts counting when waiting on it begins, so the total wait
			// can exceed 120 minutes.
			JiraIssueRetrievalResult result = future.get(THREAD_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES);
			getLogger().info("Joined with Future " + index);
			index++;

			// A failed retriever aborts collection at once, with its throwable as the cause;
			// issues already gathered from earlier retrievers are dropped along with the list.
			if (result.isSuccessful()) {
				List<MelnevoIssue> issuesOfCurrentRetriever = result.getRetrievedIssues().get();
				retrievedIssues.addAll(issuesOfCurrentRetriever);
				// Progress advances by the count actually returned, which can fall short of the
				// planned range.
				workDone(issuesOfCurrentRetriever.size());
			} else {
				throw new BugTrackerException(toString() + ": " + "Error during retrieving of issues",
						result.getThrowable().get());
			}
		}

		getLogger().info("Collected results from all retrievers");

		return retrievedIssues;
	}

	/** Returns the number of threads based on the totalIssues */
	protected int getNumberOfThreads(int totalIssues) {
		// 999 issues give one retriever; 1000 or more are split between two.
		if (totalIssues < 1000) {
			return 1;
		}
		return 2;
	}

	/** Returns {@link URIBuilder} for the current state. */
	private URIBuilder getURIBuilder(long lastScanTimestamp) throws URISyntaxException {
		// Custom field ids come first, then the parser's fixed fields, all joined with commas into
		// the fields parameter.
		List<String> fields = new ArrayList<>();
		fields.addAll(CustomJiraField.getFieldIds(customJiraFields));
		fields.addAll(JiraIssueParser.FIELDS);

		URIBuilder builder = new URIBuilder(url);
		// ensureEndsWith stops a url path such as "/jira" from running into the search path; the
		// result is "/jira/rest/api/2/search".
		builder.setPath(StringUtils.ensureEndsWith(builder.getPath(), "/") + SEARCH_PATH)
				.setParameter("jql", createIssueQueryString(lastScanTimestamp))
				.setParameter("fields", StringUtils.concat(fields, ","));
		return builder;
	}

	/**
	 * Retrieves the total number of issues from JIRA.
	 */
	private Integer getTotalIssues(long lastScanTimestamp) throws IOException, URISyntaxException, BugTrackerException {
		try (CloseableHttpClient httpclient = JiraHttpUtils.createHttpClient(DateUtils.minutesToMilliseconds(1))) {
			URIBuilder builder = getURIBuilder(lastScanTimestamp);
			HttpClientContext context = getContext();
			return getTotalIssues(httpclient, context, builder);
		}
	}

	/**
	 * Retrieves the total number of issues from JIRA with the given arguments.
	 */
	private Integer getTotalIssues(CloseableHttpClient httpclient, HttpClientContext context, URIBuilder builder)
			throws IOException, URISyntaxException, BugTrackerException {
		// Asking for a single result keeps the count request small; only the total is used.
		builder.setParameter("maxResults", "1");

		String json = EntityUtils.toString(JiraHttpUtils.executeGet(httpclient, builder, context).getEntity());

		try {
			// Only the first pair element, the total, is returned; any parsed issues are
			// discarded.
			Pair<Integer, List<MelnevoIssue>> result = issueParser.parseJson(json, false);
			return result.getFirst();
		} catch (JsonSyntaxException e) {
			getLogger().warn("When retrieving the number of total issues", e);
			getLogger().debug("URI is: " + builder.build());
			getLogger().debug("JSON is: " + json);

			// A JSON parse failure is logged, with the URI and body at debug level, and reported
			// as zero issues instead of being thrown.
			return 0;
		}
	}

	/** Returns the JQL query string for the requested time period. */
	private String createIssueQueryString(long lastScanTimestamp) {
		StringBuilder jqlQuery = new StringBuilder();
		List<String> jqlProjectsList = new ArrayList<>();

		boolean projectSpecified = !this.projects.isEmpty();

		boolean needsClosingParenthesis = false;

		// A timestamp of -1 or less means no date filter; the query is then only the project
		// clauses, or empty when no projects are set.
		if (lastScanTimestamp > -1) {
			String formattedDate = dateFormat.format(new Date(lastScanTimestamp));

			jqlQuery.append("updated >= ");
			jqlQuery.append(formattedDate);

			if (projectSpecified) {
				// The parentheses make the AND cover every OR'd project. With projects A and B the
				// query reads "updated >= <date> AND (project = 'A' OR project = 'B')".
				jqlQuery.append(" AND (");
				needsClosingParenthesis = true;
			}
		}

		for (String project : this.projects) {
			// Each project becomes an equality clause with its name in single quotes.
			jqlProjectsList.add("project = '" + project + "'");
		}
		jqlQuery.append(StringUtils.concat(jqlProjectsList, " OR "));

		if (needsClosingParenthesis) {
			jqlQuery.append(")");
		}

		return jqlQuery.toString();
	}

	@Override
	protected Long getUpdatedOnTimestamp(MelnevoIssue issue) {
		return issue.getUpdated();
	}

	@Override
	protected void init() throws BugTrackerException {
		// Custom fields have to be resolved first, because the parser receives the resolved list.
		convertCustomFields();

		// Issue links are built from the url plus "browse/", with a slash added if the url lacks
		// one.
		issueParser = new JiraIssueParser(StringUtils.ensureEndsWith(url, "/") + ISSUE_PATH, customJiraFields,
				getLogger());
	}

	/** Converts custom fields into {@link CustomJiraField} */
	private void convertCustomFields() throws BugTrackerException {
		// With no configured custom fields no request is made, and both collections stay empty.
		if (customFields.isEmpty()) {
			return;
		}

		try {
			Map<String, String> customFieldMapping = JiraHttpUtils.getCustomFieldMapping(this.url, this.userName,
					this.password, cookieStringList);
			for (Pair<String, Boolean> entry : customFields) {
				String customFieldName = entry.getFirst();

				// Lookup is by configured name; a single unknown name makes init fail for the
				// whole synchronizer.
				String customFieldId = customFieldMapping.get(entry.getFirst());
				if (customFieldId == null) {
					throw new BugTrackerException("Custom field does not exist: " + customFieldName);
				}

				CustomJiraField customField = new CustomJiraField(customFieldName, customFieldId, entry.getSecond());

				customJiraFields.add(customField);
				// The id map lets history change items, which are matched by item.field, be traced
				// back to the configured name.
				customJiraFieldsById.put(customFieldId, customField);
			}

		} catch (IOException | URISyntaxException | ConnectorValidationException e) {
			throw new BugTrackerException("Error during retrieving of custom fields", e);
		}
	}

	@Override
	protected String getIdForIssue(MelnevoIssue issue) {
		return issue.getId();
	}

	@Override
	protected MelnevoIssue convertIssue(MelnevoIssue issue) {
		// The parser already yields MelnevoIssue objects, so conversion returns its input
		// unchanged.
		return issue;
	}

	/**
	 * Returns a context for the given JIRA instance (that uses the provided
	 * authentication and cookies).
	 */
	protected static HttpClientContext getContext(String url, String userName, String password, List<String> cookies)
			throws URISyntaxException {
		HttpClientContext context = HttpClientContext.create();

		URI uri = new URI(url);
		// Basic auth is added only when both name and password are non-empty; cookies are added
		// separately, so a context can carry either, both or neither.
		if (!userName.isEmpty() && !password.isEmpty()) {
			addBasicAuthentication(context, uri, userName, password);
		}

		if (!cookies.isEmpty()) {
			addCookies(context, uri, cookies);
		}

		return context;
	}

	/** Adds basic authentication to the given http context. */
	private static void addBasicAuthentication(HttpClientContext context, URI uri, String userName, String password) {
		// Credentials are scoped to the host and port taken from the url.
		HttpHost targetHost = URIUtils.extractHost(uri);

		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()),
				new UsernamePasswordCredentials(userName, password));
		AuthCache authCache = new BasicAuthCache();
		BasicScheme basicAuth = new BasicScheme();

		// A BasicScheme cached for the host makes HttpClient send credentials preemptively,
		// without waiting for an auth challenge.
		authCache.put(targetHost, basicAuth);
		context.setCredentialsProvider(credentialsProvider);
		context.setAuthCache(authCache);

	}

	/** Adds cookies to the given http context */
	private static void addCookies(HttpClientContext context, URI uri, List<String> cookies) {
		context.setCookieStore(CookiesHandler.getCookieStore(uri, cookies));
	}

	@Override
	protected List<MelnevoIssue> retrieveConvertedIssueHistory(List<String> ids, long notBeforeTimestamp) {
		List<MelnevoIssue> result = new ArrayList<>();

		for (String id : ids) {
			// Reads the parser's cache filled during retrieval; ids with no cache entry are
			// skipped with a warning, so the result can hold fewer issues than ids.
			MelnevoIssue issue = issueParser.getCachedIssue(id);
			JiraJsonIssue.ChangeLog changeLog = issueParser.getCachedChangeLog(id);

			if (issue == null || changeLog == null) {
				getLogger().warn("No cached informationed stored for issue " + id);
				continue;
			}

			processIssueHistory(issue, changeLog, notBeforeTimestamp, result);
		}

		return result;
	}

	private void processIssueHistory(MelnevoIssue issue, JiraJsonIssue.ChangeLog changeLog, long notBeforeTimestamp,
			List<MelnevoIssue> result) {
		// issueCopy starts as the cached issue object itself; only the objects returned by
		// applyHistoryEntry are clones.
		MelnevoIssue issueCopy = issue;

		if (changeLog.histories != null) {
			// Sorted newest first, so the walk moves backwards in time and each entry's old values
			// undo that change.
			List<JiraJsonIssue.HistoryEntry> histories = CollectionUtils.sort(Arrays.asList(changeLog.histories),
					Comparator.comparing((JiraJsonIssue.HistoryEntry entry) -> entry.created).reversed());

			for (JiraJsonIssue.HistoryEntry historyEntry : histories) {
				// Because entries are in descending order, the first one older than
				// notBeforeTimestamp ends the walk.
				if (historyEntry.created.getTime() < notBeforeTimestamp) {
					break;
				}
				// Example: entries at 300 and 200, notBefore 150, created 100. The current state
				// is added stamped 300, then a clone with the 300 change undone is added stamped
				// 200, then the 200 change is undone. Created 100 is below 150, so nothing more is
				// added.
				issueCopy.setUpdated(historyEntry.created.getTime());
				result.add(issueCopy);

				issueCopy = applyHistoryEntry(issueCopy, historyEntry);
			}
		}

		// We always add the first entry, except it was created before the
		// starting point in time.
		if (issueCopy.getCreated() >= notBeforeTimestamp) {
			// The fully rolled-back state stands for the issue as created, so it is stamped with
			// the creation time.
			issueCopy.setUpdated(issueCopy.getCreated());
			result.add(issueCopy);
		}
	}

	/**
	 * Clones the issue and sets the related field values to the old value such
	 * that the history can be created.
	 */
	private MelnevoIssue applyHistoryEntry(MelnevoIssue issue, JiraJsonIssue.HistoryEntry historyEntry) {
		// Cloning by serialization, with the thread's context class loader, keeps the snapshot
		// already in the result from being changed by the setters below.
		MelnevoIssue result = SerializationUtils.cloneBySerialization(issue,
				Thread.currentThread().getContextClassLoader());
		for (JiraJsonIssue.HistoryChangeItem item : historyEntry.items) {
			// Set the field to its old value.
			String value = item.fromString;

			switch (item.field) {
			case "summary":
				result.setSubject(value);
				break;
			case "assignee":
				result.setAssignee(value);
				break;
			case "reporter":
				result.setAuthor(value);
				break;
			case "status":
				result.setStatus(value);
				break;
			case "resolution":
				// A non-null old resolution marks the issue closed; a null one marks it open.
				result.setClosed(value != null);
				break;
			default:
				// Other fields are applied only when their field type is custom; any other field
				// is left as it is.
				if ("custom".equals(item.fieldtype)) {
					applyCustomFieldEntry(result, item, value);
				}
			}
		}
		return result;
	}

	/** Adds the custom field entry. */
	private void applyCustomFieldEntry(MelnevoIssue result, JiraJsonIssue.HistoryChangeItem item, String value) {
		// Change items whose field is not in the configured id map are ignored.
		CustomJiraField customJiraField = customJiraFieldsById.get(item.field);
		if (customJiraField != null) {
			result.setCustomField(customJiraField.getName(), value);
		}
	}
}
