package com.melnevo.index.issues.tfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

import com.google.gson.JsonParser;
import com.melnevo.index.LocalHttpServer;
import com.melnevo.index.issues.IssueIndex;
import com.sun.net.httpserver.HttpExchange;

/**
 * Synchronizes the issue index of a project from a small local HTTP server that answers the work item REST API of a
 * TFS collection.
 */
public class TfsWorkItemSynchronizerTest {

	/** The path of the collection on the server. */
	private static final String COLLECTION = "/tfs/Collection/";

	/** The current states of the work items 1 and 2. */
	private static final String WORK_ITEMS = "{\"value\":[{\"id\":1,\"rev\":2,\"fields\":{\"System.Title\":"
			+ "\"Crash on start\",\"System.State\":\"Active\",\"System.CreatedBy\":\"Anna <DEV\\\\anna>\","
			+ "\"System.CreatedDate\":\"2024-03-01T12:00:00Z\",\"System.ChangedDate\":\"2024-03-02T12:00:00.5Z\","
			+ "\"Custom.Team\":\"Team A\"},\"relations\":[{\"rel\":\"System.LinkTypes.Hierarchy-Reverse\","
			+ "\"url\":\"" + COLLECTION
			+ "_apis/wit/workItems/2\"}]},{\"id\":2,\"rev\":1,\"fields\":{\"System.Title\":\"Startup\","
			+ "\"System.State\":\"Closed\",\"System.ChangedDate\":\"2024-03-01T13:00:00Z\"}}]}";

	/** The revisions of work item 1. */
	private static final String REVISIONS = "{\"value\":[{\"id\":1,\"rev\":1,\"fields\":{\"System.Title\":"
			+ "\"Crash\",\"System.State\":\"New\",\"System.ChangedDate\":\"2024-03-01T12:00:00Z\"}},{\"id\":1,"
			+ "\"rev\":2,\"fields\":{\"System.Title\":\"Crash on start\",\"System.State\":\"Active\","
			+ "\"System.ChangedDate\":\"2024-03-02T12:00:00.5Z\"}}]}";

	/** The server. */
	@Rule
	public final LocalHttpServer server = new LocalHttpServer(COLLECTION + "_apis/wit/", this::answer);

	/** The WIQL queries the server received, in order. */
	private final List<String> queries = new ArrayList<>();

	/** The external credentials, holding the account. */
	private ExternalCredentialsIndex credentialsIndex;

	/** Stores an account for the server. */
	@Before
	public void setUp() throws Exception {
		credentialsIndex = LocalHttpServer.storeAccount("tfs", server.url(COLLECTION), "bot", "secret");
	}

	/**
	 * Answers WIQL queries with work items 1 and 2, and the requests of work items, revisions and field
	 * definitions.
	 */
	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = "{\"value\":[]}";
		if (path.endsWith("/wiql")) {
			queries.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8)).getAsJsonObject().get("query").getAsString());
			body = "{\"workItems\":[{\"id\":1},{\"id\":2}]}";
		} else if (path.endsWith("/workitems") && exchange.getRequestURI().getQuery().contains("ids=1,2")) {
			body = WORK_ITEMS;
		} else if (path.endsWith("/fields")) {
			body = "{\"value\":[{\"name\":\"Team\",\"referenceName\":\"Custom.Team\"}]}";
		} else if (path.endsWith("/workitems/1/revisions")
				&& exchange.getRequestURI().getQuery().contains("$skip=0")) {
			body = REVISIONS;
		}
		LocalHttpServer.send(exchange, 200, body);
	}

	/** Runs a synchronizer of project Proj on the given indexes. */
	private void synchronize(IssueIndex issueIndex, IssueHistoryIndex historyIndex) throws Exception {
		TfsWorkItemSynchronizer synchronizer = new TfsWorkItemSynchronizer();
		synchronizer.init(
				new ProcessorInfoMock(new Log4jLoggerBridge(Logger.getLogger(TfsWorkItemSynchronizerTest.class))));
		synchronizer.externalCredentialsIndex = credentialsIndex;
		// as the TFS work item descriptor configures it
		synchronizer.stripTrailingSlashFromUrl = true;
		synchronizer.accountIdentifier = "tfs";
		synchronizer.issueIndex = issueIndex;
		synchronizer.issueHistoryIndex = historyIndex;
		synchronizer.addProject("Proj");
		synchronizer.addCustomField("Team");
		synchronizer.process();
	}

	/**
	 * The first run stores the work items of the project with their parents and earlier states; the next run only
	 * asks for the work items changed since the day (local time) of the newest change.
	 */
	@Test
	public void testSynchronize() throws Exception {
		IssueIndex issueIndex = new IssueIndex(new InMemoryStore());
		IssueHistoryIndex historyIndex = new IssueHistoryIndex(new InMemoryStore());
		synchronize(issueIndex, historyIndex);

		assertEquals("SELECT [System.Id] FROM WorkItems WHERE ([System.TeamProject] = 'Proj')", queries.get(0));
		MelnevoIssue active = issueIndex.getValue("1");
		assertEquals("Crash on start", active.getSubject());
		assertEquals("Anna <DEV\\anna>", active.getAuthor());
		assertEquals("2", active.getParentId());
		// the custom field is configured by the name that the server's field definitions give its reference name
		assertEquals("Team A", active.getCustomFieldValue("Team"));
		assertFalse(active.isClosed());
		assertEquals(server.url("/tfs/Collection/_workitems/edit/1"), active.getUrl());
		assertTrue(issueIndex.getValue("2").isClosed());
		List<String> statuses = historyIndex.getKnownValues("status");
		assertTrue(statuses.toString(), statuses.containsAll(List.of("New", "Active", "Closed")));

		synchronize(issueIndex, historyIndex);
		String newestChangeDay = new SimpleDateFormat("yyyy-MM-dd")
				.format(Date.from(Instant.parse("2024-03-02T12:00:00.5Z")));
		assertEquals("SELECT [System.Id] FROM WorkItems WHERE [System.ChangedDate] >= '" + newestChangeDay + "' AND "
				+ "([System.TeamProject] = 'Proj')", queries.get(1));
	}
}
