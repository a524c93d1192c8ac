package com.melnevo.index.reviews.crucible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.solmerio.engine.core.logging.Log4jLoggerBridge;
import org.solmerio.engine.core.logging.testutils.ProcessorInfoMock;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

import com.melnevo.index.LocalHttpServer;
import com.melnevo.index.reviews.crucible.data.DetailedReviewData;
import com.sun.net.httpserver.HttpExchange;

/**
 * Synchronizes the review index from a small local HTTP server that answers the review REST API as a Crucible
 * server does.
 */
public class CrucibleSynchronizerTest {

	/** The review list the server answers. */
	private static final String REVIEWS = "{\"reviewData\":[{\"permaId\":{\"id\":\"CR-1\"},\"state\":\"Review\","
			+ "\"createDate\":\"2024-03-01T10:00:00.000+0000\"}]}";

	/** The details of review CR-1. */
	private static final String DETAILS = "{\"permaId\":{\"id\":\"CR-1\"},\"state\":\"Review\","
			+ "\"createDate\":\"2024-03-01T10:00:00.000+0000\",\"reviewItems\":{\"reviewItem\":[{\"id\":\"CFR-1\","
			+ "\"repositoryName\":\"repo\",\"expandedRevisions\":[{\"path\":\"src/A.java\",\"revision\":\"5\"}]}]}}";

	/** The Crucible stand-in. */
	@Rule
	public final LocalHttpServer server = new LocalHttpServer("/crucible/", this::answer);

	/** The paths and queries of the requests, in order. */
	private final List<String> requests = new ArrayList<>();

	/** The Authorization headers of the requests, in order. */
	private final List<String> authorizations = new ArrayList<>();

	/** The credentials, holding the Crucible account. */
	private ExternalCredentialsIndex credentialsIndex;

	/** Stores an account for the server. */
	@Before
	public void setUp() throws Exception {
		credentialsIndex = new ExternalCredentialsIndex(new InMemoryStore());
		credentialsIndex.setExternalCredentials(new ExternalCredentials("crucible", server.url("/crucible"), "bot",
				"secret"));
	}

	/** Answers the repository list, the review list and the details of CR-1. */
	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(path + "?" + exchange.getRequestURI().getQuery());
		authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
		String body;
		if (path.endsWith("/rest-service-fe/repositories-v1")) {
			body = "{\"repoData\":[{\"name\":\"repo\",\"url\":\"https://git.example.com/repo\"}]}";
		} else if (path.endsWith("/rest-service/reviews-v1/filter")) {
			body = REVIEWS;
		} else if (path.endsWith("/rest-service/reviews-v1/CR-1/details")) {
			body = DETAILS;
		} else {
			LocalHttpServer.send(exchange, 404, "");
			return;
		}
		LocalHttpServer.send(exchange, 200, body);
	}

	/** Runs a synchronizer on the given review store. */
	private long synchronize(IStore reviewStore) throws Exception {
		return synchronize(reviewStore, 1, 0);
	}

	/** Runs a synchronizer on the given review store with the initial timestamp and batch mode weeks. */
	private long synchronize(IStore reviewStore, long initialTimestamp, int weeksToFetch) throws Exception {
		CrucibleSynchronizer synchronizer = new CrucibleSynchronizer();
		synchronizer.initialTimestamp = initialTimestamp;
		synchronizer.weeksToFetch = weeksToFetch;
		synchronizer.init(new ProcessorInfoMock(new Log4jLoggerBridge(Logger.getLogger(CrucibleSynchronizerTest.class))));
		synchronizer.externalReviewStore = reviewStore;
		synchronizer.externalCredentialsIndex = credentialsIndex;
		synchronizer.accountIdentifier = "crucible";
		return synchronizer.process();
	}

	/**
	 * The first run stores the repositories and the files of each review with the account's credentials; the next
	 * run only asks for reviews modified after the first run began.
	 */
	@Test
	public void testSynchronize() throws Exception {
		IStore reviewStore = new InMemoryStore();
		long firstRun = synchronize(reviewStore);
		assertNotEquals(-1L, firstRun);

		assertEquals("Basic " + Base64.getEncoder().encodeToString("bot:secret".getBytes(StandardCharsets.UTF_8)),
				authorizations.get(0));
		ExternalReviewIndex index = new ExternalReviewIndex(HistoryAccessOption.readHead("##ext-main-branch##")
				.createStore(reviewStore, new SchemaEntry(ExternalReviewIndex.class)));
		assertEquals("https://git.example.com/repo", index.getRepositoryMapping().get("repo").getLocationUrl());
		List<DetailedReviewData> reviews = index.getCurrentReviewUpload().getDetailedReviewData();
		assertEquals(1, reviews.size());
		assertEquals(Set.of(new FileInRevision("src/A.java", "5")), reviews.get(0).extractFilesInRevisions());

		requests.clear();
		synchronize(reviewStore);
		assertEquals("/crucible/rest-service/reviews-v1/filter?fromDate=" + firstRun + "&project=", requests.get(1));
	}

	/**
	 * In batch mode, a run that stops before the present with reviews created before its windows is followed by one
	 * that begins after its last window.
	 */
	@Test
	public void testBatchModeAdvances() throws Exception {
		IStore reviewStore = new InMemoryStore();
		long begin = LocalDateTime.of(2024, 6, 1, 0, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		synchronize(reviewStore, begin, 1);
		List<String> firstRun = new ArrayList<>(requests);
		requests.clear();
		synchronize(reviewStore, begin, 1);

		assertEquals(firstRun.get(10).replaceAll(".*toDate=(\\d+).*", "$1"),
				requests.get(1).replaceAll(".*fromDate=(\\d+).*", "$1"));
	}
}
