package com.melnevo.index.issues.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.solmerio.engine.core.logging.Log4jLoggerBridge;
import org.solmerio.engine.core.logging.testutils.ProcessorInfoMock;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

import com.melnevo.index.issues.IssueIndex;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Synchronizes the issue index of a project from a small local HTTP server that answers the Jira search API as a
 * Jira server does.
 */
public class JiraSynchronizerTest {

	/** The issues the server knows, with their change logs. */
	private static final String[] ISSUES = {
			"{\"key\":\"PRJ-1\",\"fields\":{\"summary\":\"Crash on start\",\"status\":{\"name\":\"Open\"},"
					+ "\"reporter\":{\"name\":\"ann\"},\"created\":\"2024-03-01T12:00:00.000+0000\","
					+ "\"updated\":\"2024-03-02T12:00:00.000+0000\"},\"changelog\":{\"histories\":[{\"created\":"
					+ "\"2024-03-02T12:00:00.000+0000\",\"items\":[{\"field\":\"status\",\"fromString\":\"New\"}]}]}}",
			"{\"key\":\"PRJ-2\",\"fields\":{\"summary\":\"Typo\",\"status\":{\"name\":\"Closed\"},"
					+ "\"resolution\":{\"name\":\"Fixed\"},\"created\":\"2024-03-01T12:00:00.000+0000\","
					+ "\"updated\":\"2024-03-01T13:00:00.000+0000\"},\"changelog\":{\"histories\":[]}}" };

	/** The Jira stand-in. */
	private HttpServer server;

	/** The query parameters of the requests, in order. */
	private final List<Map<String, String>> requests = new ArrayList<>();

	/** The Authorization headers of the requests, in order. */
	private final List<String> authorizations = new ArrayList<>();

	/** The server options, holding the Jira account. */
	private ServerOptionIndex optionIndex;

	/** Starts the server on a free port and stores an account for it. */
	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/jira/rest/api/2/search", this::answerSearch);
		server.start();

		AccountCredentialsOption account = new AccountCredentialsOption();
		account.url = "http://localhost:" + server.getAddress().getPort() + "/jira/";
		account.username = "bot";
		account.password = "secret";
		optionIndex = new ServerOptionIndex(new InMemoryStore());
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY,
				AccountCredentialsOption.OPTION_NAME, "jira", account, optionIndex);
	}

	/** Stops the server. */
	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Answers a search with the issues in the requested range and the total count. */
	private void answerSearch(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = new HashMap<>();
		for (String parameter : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] nameAndValue = parameter.split("=", 2);
			parameters.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
		}
		requests.add(parameters);
		authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));

		int start = Integer.parseInt(parameters.getOrDefault("startAt", "0"));
		int end = Math.min(ISSUES.length, start + Integer.parseInt(parameters.get("maxResults")));
		List<String> issues = new ArrayList<>();
		for (int i = start; i < end; i++) {
			issues.add(ISSUES[i]);
		}
		byte[] body = ("{\"total\":" + ISSUES.length + ",\"issues\":[" + String.join(",", issues) + "]}")
				.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Runs a synchronizer of project PRJ on the given indexes. */
	private void synchronize(IssueIndex issueIndex, IssueHistoryIndex historyIndex) throws Exception {
		JiraSynchronizer synchronizer = new JiraSynchronizer();
		synchronizer.init(new ProcessorInfoMock(new Log4jLoggerBridge(Logger.getLogger(JiraSynchronizerTest.class))));
		synchronizer.serverOptionIndex = optionIndex;
		synchronizer.accountIdentifier = "jira";
		synchronizer.issueIndex = issueIndex;
		synchronizer.issueHistoryIndex = historyIndex;
		synchronizer.addProject("PRJ");
		synchronizer.process();
	}

	/**
	 * The first run fetches all issues of the project with the account's credentials and stores them with their
	 * earlier states; the next run only asks for the issues updated since the newest update.
	 */
	@Test
	public void testSynchronize() throws Exception {
		IssueIndex issueIndex = new IssueIndex(new InMemoryStore());
		IssueHistoryIndex historyIndex = new IssueHistoryIndex(new InMemoryStore());
		synchronize(issueIndex, historyIndex);

		assertEquals("project = 'PRJ'", requests.get(0).get("jql"));
		assertEquals("Basic " + Base64.getEncoder().encodeToString("bot:secret".getBytes(StandardCharsets.UTF_8)),
				authorizations.get(0));
		MelnevoIssue open = issueIndex.getValue("PRJ-1");
		assertEquals("Crash on start", open.getSubject());
		assertEquals("Open", open.getStatus());
		assertEquals("ann", open.getAuthor());
		assertFalse(open.isClosed());
		assertEquals("http://localhost:" + server.getAddress().getPort() + "/jira/browse/PRJ-1", open.getUrl());
		assertTrue(issueIndex.getValue("PRJ-2").isClosed());
		List<String> statuses = historyIndex.getKnownValues("status");
		assertTrue(statuses.toString(), statuses.containsAll(List.of("New", "Open", "Closed")));

		requests.clear();
		synchronize(issueIndex, historyIndex);
		assertEquals("updated >= 2024-03-02 AND (project = 'PRJ')", requests.get(0).get("jql"));
	}
}
