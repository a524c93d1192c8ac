package com.melnevo.index.issues.jira;

import com.google.gson.JsonSyntaxException;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Callable for multithreaded fetching of jira issues.
 */
public class JiraIssueRetriever implements Callable<JiraIssueRetrievalResult> {

	/** The thread index. */
	private final int threadIndex;

	/** The uri builder. */
	private final URIBuilder uriBuilder;

	/** The context. */
	private final HttpClientContext context;

	/** The issue parser. */
	private final JiraIssueParser issueParser;

	/** The issue start index (inclusive). */
	private int issueStartIndex;

	/** The issue end index (exclusive). */
	private int issueEndIndex;

	/** The number of issues per retrieved chunk. */
	private static final Integer CHUNK_SIZE = 100;

	/** The logger. */
	private final ISolmeRioLogger logger;

	/** the occurred exception during retrieval */
	private BugTrackerException occurredException;

	/** Constructor. */
	public JiraIssueRetriever(int threadIndex, URIBuilder uriBuilder, HttpClientContext context,
			JiraIssueParser issueParser, ISolmeRioLogger logger) {
		this.threadIndex = threadIndex;
		this.uriBuilder = uriBuilder;
		this.context = context;
		this.issueParser = issueParser;
		this.logger = logger;
	}

	/** Runs {@link #retrieveIssues}. */
	@Override
	public JiraIssueRetrievalResult call() throws Exception {

		// Both indices stay 0 until setIssueRange is called, so a retriever without a range ends
		// here with an empty successful result.
		if (issueStartIndex == issueEndIndex) {
			logger.info(this.toString() + ": Nothing to do");
			return JiraIssueRetrievalResult.successful(Collections.emptyList());
		}

		// Every Throwable is wrapped into a failure result, so call() itself never throws for a
		// non-empty range.
		try {
			return JiraIssueRetrievalResult.successful(retrieveIssues());
		} catch (Throwable t) {
			return JiraIssueRetrievalResult.failure(t);
		}

	}

	/**
	 * Retrieve all jira issues in range [{@link #issueStartIndex},
	 * {@link #issueEndIndex})
	 */
	private List<MelnevoIssue> retrieveIssues()
			throws URISyntaxException, BugTrackerException, IOException {
		// A reversed range is logged and returned as an empty list, which call() reports as
		// successful.
		if (issueStartIndex > issueEndIndex) {
			logger.warn("issueStartIndex is " + issueStartIndex + " but issueEndIndex is " + issueEndIndex + ". Abort.");
			return Collections.emptyList();
		}

		// Example: range 0 to 250 gives 1 + 250 / 100 = 3 chunks and a timeout of 3 * 300000 =
		// 900000 ms. An exact multiple such as 200 still gives 3, one more than the loop fetches.
		int maxChunks = 1 + (issueEndIndex - issueStartIndex) / CHUNK_SIZE;
		// five minutes of timeout per chunk
		int timeout = (int) (maxChunks * DateUtils.minutesToMilliseconds(5));

		// The client is closed once all chunks are fetched or the first exception leaves the
		// block.
		try (CloseableHttpClient httpclient = HttpClientUtils.createHttpClientBuilder(timeout).build()) {
			logger.info(this.toString() + " starts to retrieve issues "
					+ getRangeAsText(issueStartIndex, issueEndIndex) + " with timeout " + timeout + " ms");
			List<MelnevoIssue> retrievedIssues = retrieveIssues(httpclient, context, uriBuilder);
			logger.info(this.toString() + " completed retrieving " + retrievedIssues.size() + " issues.");
			return retrievedIssues;
		}
	}

	/**
	 * Helper method for {@link #retrieveIssues()}.
	 */
	private List<MelnevoIssue> retrieveIssues(CloseableHttpClient httpclient, HttpClientContext context,
			URIBuilder builder) throws URISyntaxException, BugTrackerException, IOException {

		int startOfNextChunk = issueStartIndex;
		List<MelnevoIssue> issues = new ArrayList<>();

		while (startOfNextChunk < issueEndIndex) {
			// Only the last chunk can be shorter: range 0 to 250 fetches 100, 100 and 50 issues.
			int issuesToFetch = Math.min(issueEndIndex - startOfNextChunk, CHUNK_SIZE);

			// setParameter replaces any earlier value, so each pass rewrites the same three
			// parameters on the builder given to the constructor.
			builder.setParameter("startAt", Integer.toString(startOfNextChunk));
			builder.setParameter("maxResults", Integer.toString(issuesToFetch));
			builder.setParameter("expand", "changelog");

			// Fault tolerant, so a malformed chunk adds nothing and the loop goes on; the result
			// can hold fewer issues than the range.
			List<MelnevoIssue> result = fetchAndParseJsonIssues(httpclient, context, builder.build(), true);
			issues.addAll(result);

			logger.info(this.toString() + " retrieved " + result.size() + " issues "
					+ getRangeAsText(startOfNextChunk, startOfNextChunk + issuesToFetch));

			// Stepping by CHUNK_SIZE instead of issuesToFetch makes no difference, because only
			// the final chunk is shorter and the loop ends after it.
			startOfNextChunk += CHUNK_SIZE;
		}

		return issues;
	}

	/**
	 * Fetches a JSON string from the given URL, parses it and returns the
	 * parsed {@link MelnevoIssue}s as list.
	 * <p>
	 * If the JSON is malformed (See {@link JsonSyntaxException}) and
	 * <code>faultTolerant</code> is true, this method ignores the JSON
	 * parsing error and returns an empty list.
	 */
	private List<MelnevoIssue> fetchAndParseJsonIssues(CloseableHttpClient httpclient, HttpClientContext context,
			URI uri, boolean faultTolerant) throws IOException, URISyntaxException, ClientProtocolException, BugTrackerException {
		// Transport and protocol errors are not caught here and abort the whole range.
		String json = EntityUtils.toString(HttpClientUtils.executeGet(httpclient, uri, context).getEntity());
		try {
			return issueParser.parseJson(json, faultTolerant).getSecond();
		} catch (JsonSyntaxException e) {
			// Without fault tolerance the syntax error propagates, and call() turns it into a
			// failure.
			if (faultTolerant) {
				logger.error("Skipping malformed json: " + json, e);
				logger.debug("JSON is: " + json);
				return new ArrayList<MelnevoIssue>();
			}

			throw e;
		}
	}

	public boolean wasSuccessful() {
		return occurredException == null;
	}

	public BugTrackerException getOccurredException() {
		return occurredException;
	}

	public int getIssueStartIndex() {
		return issueStartIndex;
	}

	public void setIssueRange(int issueStartIndex, int issueEndIndex) {
		this.issueStartIndex = issueStartIndex;
		this.issueEndIndex = issueEndIndex;
	}

	public int getIssueEndIndex() {
		return issueEndIndex;
	}

	@Override
	public String toString() {
		// Gives each thread a distinct name in the log lines.
		return this.getClass().getSimpleName() + "-" + threadIndex;
	}

	/** Generates a text representation of the given range. */
	private static String getRangeAsText(int startIncl, int endExcl) {
		// The max keeps an empty range readable: 5 to 5 prints "from 5 to 5" and not "to 4"; 0 to
		// 100 prints "from 0 to 99".
		return "from " + startIncl + " to " + Math.max(startIncl, endExcl - 1);
	}
}
