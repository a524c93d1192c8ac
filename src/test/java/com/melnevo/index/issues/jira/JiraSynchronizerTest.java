package com.melnevo.index.issues.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.Log4jLoggerBridge;
import org.solmerio.engine.core.logging.testutils.ProcessorInfoMock;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

import com.google.gson.Gson;
import com.melnevo.index.LocalHttpServer;
import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.service.MelnevoServiceTestServer;
import com.sun.net.httpserver.HttpExchange;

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
	@Rule
	public final LocalHttpServer server = new LocalHttpServer("/rest/api/2/search", this::answerSearch);

	/** The folder read by the file-system connector of the project. */
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/** The query parameters of the requests, in order. */
	private final List<Map<String, String>> requests = new ArrayList<>();

	/** The Authorization headers of the requests, in order. */
	private final List<String> authorizations = new ArrayList<>();

	/** The external credentials, holding the Jira account. */
	private ExternalCredentialsIndex credentialsIndex;

	/** Stores an account for the server, whose URL is the server's root. */
	@Before
	public void setUp() throws Exception {
		credentialsIndex = LocalHttpServer.storeAccount("jira", server.url("/"), "bot", "secret");
	}

	/** Answers a search with the issues in the requested range and the total count. */
	private void answerSearch(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = LocalHttpServer.queryParameters(exchange);
		requests.add(parameters);
		authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));

		int start = Integer.parseInt(parameters.getOrDefault("startAt", "0"));
		int end = Math.min(ISSUES.length, start + Integer.parseInt(parameters.get("maxResults")));
		List<String> issues = new ArrayList<>();
		for (int i = start; i < end; i++) {
			issues.add(ISSUES[i]);
		}
		LocalHttpServer.send(exchange, 200, "{\"total\":" + ISSUES.length + ",\"issues\":[" + String.join(",", issues) + "]}");
	}

	/** Runs a synchronizer of project PRJ on the given indexes. */
	private void synchronize(IssueIndex issueIndex, IssueHistoryIndex historyIndex) throws Exception {
		JiraSynchronizer synchronizer = new JiraSynchronizer();
		synchronizer.init(new ProcessorInfoMock(new Log4jLoggerBridge(Logger.getLogger(JiraSynchronizerTest.class))));
		synchronizer.externalCredentialsIndex = credentialsIndex;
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
		assertEquals(server.url("/browse/PRJ-1"), open.getUrl());
		assertTrue(issueIndex.getValue("PRJ-2").isClosed());
		List<String> statuses = historyIndex.getKnownValues("status");
		assertTrue(statuses.toString(), statuses.containsAll(List.of("New", "Open", "Closed")));

		requests.clear();
		synchronize(issueIndex, historyIndex);
		assertEquals("updated >= 2024-03-02 AND (project = 'PRJ')", requests.get(0).get("jql"));
	}

	/**
	 * The workers synchronize the issues of a project with a file-system and a Jira connector, and the issue search
	 * finds an issue by a word of its summary.
	 */
	@Test
	public void testIssueSearch() throws Exception {
		LocalLockProvider lockProvider = new LocalLockProvider();
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		MelnevoServiceTestServer melnevo = new MelnevoServiceTestServer(
				new PartitionedStorageSystemProvider(new InMemoryStorageSystem(lockProvider)), lockProvider, messageBroker);
		try {
			LocalHttpServer.storeAccount(IndexUtils.openExternalCredentialsIndex(IndexUtils.getGlobalPartition(
					melnevo.storage)), "jira", server.url("/"), "bot", "secret");
			AnalysisTestUtils.registerAnalyses();
			ConfigRegistry.getInstance().addConnectorDescriptor(JiraBugTrackerConnectorDescriptor.class);
			ProjectConfiguration configuration = new Gson().fromJson("{\"name\": \"Project\", \"id\": \"p\", "
					+ "\"connectors\": [{\"type\": \"File System\", \"options\": {\"Input directory\": \""
					+ folder.getRoot().getPath().replace("\\", "/") + "\", \"Included file names\": \"**.java\"}}, "
					+ "{\"type\": \"Jira\", \"options\": {\"Account\": \"jira\", \"Projects\": \"PRJ\"}}]}",
					ProjectConfiguration.class);
			configuration.setEmbeddedProfile(AnalysisTestUtils.createJavaProfile("Java"));
			new ProjectCreator(melnevo.storage, new SpecificationLoader(), Optional.empty(),
					EInitializationReason.PROJECT_CREATION).createProject(configuration, false, true);
			AnalysisTestUtils.startWorkers(melnevo.storage, lockProvider, messageBroker);

			String body = "";
			for (int i = 0; i < 240 && !body.contains("PRJ-2"); i++) {
				Thread.sleep(500);
				body = melnevo.call("GET", "code-search?query=typo&source=issues", "admin:admin", null).body;
			}
			assertTrue(body, body.contains("Issue: PRJ-2"));
		} finally {
			melnevo.stop();
		}
	}
}
