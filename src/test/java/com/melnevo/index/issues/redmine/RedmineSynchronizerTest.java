package com.melnevo.index.issues.redmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.solmerio.engine.core.logging.Log4jLoggerBridge;
import org.solmerio.engine.core.logging.testutils.ProcessorInfoMock;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

import com.melnevo.index.LocalHttpServer;
import com.melnevo.index.issues.IssueIndex;
import com.sun.net.httpserver.HttpExchange;

/**
 * Synchronizes the issue index of a project from a small local HTTP server that answers the Redmine REST API as a
 * Redmine server does.
 */
public class RedmineSynchronizerTest {

	/** Issue 7 as the issue list and the issue with its journal give it. */
	private static final String ISSUE = "{\"id\":7,\"project\":{\"id\":1,\"name\":\"Shop\"},\"tracker\":{\"id\":1,"
			+ "\"name\":\"Bug\"},\"status\":{\"id\":5,\"name\":\"Closed\"},\"priority\":{\"id\":2,\"name\":\"Normal\"},"
			+ "\"author\":{\"id\":3,\"name\":\"Ann Smith\"},\"subject\":\"Crash\",\"description\":\"On start\","
			+ "\"created_on\":\"2024-03-01T12:00:00Z\",\"updated_on\":\"2024-03-02T12:00:00Z\",\"custom_fields\":[]";

	/** The answers of the server by request path. */
	private static final Map<String, String> ANSWERS = Map.of( //
			"/redmine/issues.json", "{\"issues\":[" + ISSUE + "}],\"total_count\":1,\"offset\":0,\"limit\":25}",
			"/redmine/issues/7.json", "{\"issue\":" + ISSUE + ",\"journals\":[{\"id\":1,\"user\":{\"id\":3,"
					+ "\"name\":\"Ann Smith\"},\"created_on\":\"2024-03-02T12:00:00Z\",\"details\":[{\"property\":"
					+ "\"attr\",\"name\":\"status_id\",\"old_value\":\"1\",\"new_value\":\"5\"}]}]}}",
			"/redmine/issue_statuses.json", "{\"issue_statuses\":[{\"id\":1,\"name\":\"New\",\"is_default\":true},"
					+ "{\"id\":5,\"name\":\"Closed\",\"is_closed\":true}]}",
			"/redmine/trackers.json", "{\"trackers\":[{\"id\":1,\"name\":\"Bug\"}]}",
			"/redmine/enumerations/issue_priorities.json",
			"{\"issue_priorities\":[{\"id\":2,\"name\":\"Normal\",\"is_default\":true}]}",
			"/redmine/projects/shop.json", "{\"project\":{\"id\":1,\"identifier\":\"shop\",\"name\":\"Shop\"}}",
			"/redmine/projects/1/issue_categories.json", "{\"issue_categories\":[],\"total_count\":0}",
			"/redmine/users/3.json", "{\"user\":{\"id\":3,\"login\":\"ann\",\"firstname\":\"Ann\",\"lastname\":\"Smith\"}}");

	/** The Redmine stand-in. */
	@Rule
	public final LocalHttpServer server = new LocalHttpServer("/redmine/", this::answer);

	/** The paths and queries of the requests, in order. */
	private final List<String> requests = new ArrayList<>();

	/** The external credentials, holding the Redmine account. */
	private ExternalCredentialsIndex credentialsIndex;

	/** Stores an account for the server. */
	@Before
	public void setUp() throws Exception {
		credentialsIndex = LocalHttpServer.storeAccount("redmine", server.url("/redmine/"), "", "");
	}

	/** Answers the request with the answer of its path, or 404. */
	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(path + "?" + exchange.getRequestURI().getQuery() + " key="
				+ exchange.getRequestHeaders().getFirst("X-Redmine-API-Key"));
		String answer = ANSWERS.get(path);
		if (answer == null) {
			LocalHttpServer.send(exchange, 404, "");
			return;
		}
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		LocalHttpServer.send(exchange, 200, answer);
	}

	/**
	 * The issues of the project are stored with their user names, closed state and earlier states from the
	 * journal.
	 */
	@Test
	public void testSynchronize() throws Exception {
		RedmineSynchronizer synchronizer = new RedmineSynchronizer();
		synchronizer.init(new ProcessorInfoMock(new Log4jLoggerBridge(Logger.getLogger(RedmineSynchronizerTest.class))));
		synchronizer.externalCredentialsIndex = credentialsIndex;
		synchronizer.accountIdentifier = "redmine";
		synchronizer.issueIndex = new IssueIndex(new InMemoryStore());
		synchronizer.issueHistoryIndex = new IssueHistoryIndex(new InMemoryStore());
		synchronizer.addProject("shop");
		synchronizer.setAPIAccessKey("k3y");
		synchronizer.process();

		assertTrue(requests.toString(), requests.stream().anyMatch(
				request -> request.startsWith("/redmine/issues.json?") && request.contains("project_id=shop")));
		MelnevoIssue issue = synchronizer.issueIndex.getValue("7");
		assertEquals("Crash", issue.getSubject());
		assertEquals("ann", issue.getAuthor());
		assertTrue(issue.isClosed());
		assertEquals(server.url("/redmine/issues/7"), issue.getUrl());
		assertEquals("Bug", issue.getCustomFieldValue("Tracker"));
		List<String> statuses = synchronizer.issueHistoryIndex.getKnownValues("status");
		assertTrue(statuses.toString(), statuses.containsAll(List.of("New", "Closed")));
	}
}
