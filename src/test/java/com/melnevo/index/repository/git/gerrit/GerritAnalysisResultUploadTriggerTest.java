/*
 * Tests that a voting Gerrit connector uploads reviews to a local HTTP server, which records each
 * request in the shared requests list. Each test first calls createProject, which creates the
 * project "gerrit" with the connector, stores the account pointing at the server, and adds to the
 * partition's schema the indexes that the triggers read. The first two tests then fill those
 * indexes directly, run the triggers at a commit and check the recorded requests. The third test
 * compiles the project's stored triggers and checks that their execution order puts every reader
 * of a store after its writers.
 */
package com.melnevo.index.repository.git.gerrit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnevo.index.LocalHttpServer;
import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.index.blacklisting.FindingBlacklistChangePersister;
import com.melnevo.index.blacklisting.FindingBlacklistChangeRetriever;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.repository.ConnectorProjectTestUtils;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.logging.SimpleLogger;

/**
 * Tests the vote that {@link GerritAnalysisResultUploadTrigger} uploads to Gerrit (a local HTTP server) for the
 * analysed review branch of a change, and the review that {@link GerritFindingBlacklistTrigger} uploads again when a
 * finding of it is blacklisted.
 */
public class GerritAnalysisResultUploadTriggerTest {

	/** The requests of the Gerrit stand-in: method, path and body. */
	private final List<String> requests = new ArrayList<>();

	/** The Gerrit stand-in, answering every request with an empty object. */
	@Rule
	public final LocalHttpServer server = new LocalHttpServer("/", exchange -> {
		// The method, path and body are joined by spaces into one string, so a test can match the
		// method and path as a prefix and search the body with contains; the body is read fully
		// before the reply is sent.
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
				+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		// Every request gets status 200 and "{}", whatever its path, so no upload fails and every
		// attempt is recorded.
		LocalHttpServer.send(exchange, 200, "{}");
	});

	/**
	 * A finding added on the review branch of change 7 gives a -1 vote with a line comment, uploaded for the last
	 * patch set of the change.
	 */
	@Test
	public void testVoteOnReviewBranch() throws Exception {
		// The server's URL becomes the account URL, so the trigger's uploads reach the local
		// server and land in requests.
		IStorageSystemProvider storage = createProject(server.url("/"));
		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(storage.openStorageSystem("gerrit"));
		// Both commits are on branch "gerrit-change-7", at timestamps 10 and 20; the 7 in the
		// branch name reappears in the expected path /a/changes/7/.
		CommitDescriptor first = new CommitDescriptor("gerrit-change-7", 10);
		CommitDescriptor second = new CommitDescriptor("gerrit-change-7", 20);
		CommitDescriptorIndex commitIndex = project.openIndex(CommitDescriptorIndex.NAME,
				CommitDescriptorIndex.class, null);
		commitIndex.insertCommit(new ParentedCommitDescriptor(first, Collections.emptyList()));
		// The second commit has the first as its parent, so the change has two patch sets in a
		// chain.
		commitIndex.insertCommit(new ParentedCommitDescriptor(second, List.of(first)));
		RepositoryLogIndex logIndex = project.openIndex(RepositoryLogIndex.INDEX_NAME, RepositoryLogIndex.class,
				null);
		// The log entries map the commits to revisions 1111 and 2222, under the identifier
		// "review" that the connector options set; the expected upload names 2222, the revision of
		// the later commit at timestamp 20.
		logIndex.setEntry(new RepositoryLogEntry("1111", first, "Change", "tester", 1, 0, 0, "review"));
		logIndex.setEntry(new RepositoryLogEntry("2222", second, "Change amended", "tester", 0, 1, 0, "review"));
		// The churn list at the later commit holds one added finding in A.java, the only input
		// behind the -1 vote and the line comment on A.java.
		FindingChurnList churn = new FindingChurnList(second);
		churn.addAddedFindings(List.of(new TrackedFinding(new IndexFinding("Group", "Category", "Bad code",
				new ElementLocation("A.java", "A.java")), "F1", second, "partition")));
		project.openIndex(FindingChurnListIndex.INDEX_NAME, FindingChurnListIndex.class, null).setEntry(churn);

		GerritAnalysisResultUploadTrigger trigger = new GerritAnalysisResultUploadTrigger();
		trigger.init(new JobDescriptor("gerrit", GerritAnalysisResultUploadTrigger.class, second), storage,
				new SimpleLogger(), null, null, null, null, null);
		trigger.execute();

		// Exactly one request means the trigger made a single upload, the review, and no other
		// calls.
		assertEquals(1, requests.size());
		String request = requests.get(0);
		assertTrue(request, request.startsWith("POST /a/changes/7/revisions/2222/review "));
		assertTrue(request, request.contains("\"Code-Review\":\"-1\""));
		assertTrue(request, request.contains("A.java"));
	}

	/**
	 * The only finding of change 7 is blacklisted: the review of its last patch set is uploaded again, now with a +1
	 * vote and a comment on the finding that names the blacklisting and its rationale. The post-revision upload
	 * trigger, also run on the blacklisting commits, uploads no second review.
	 */
	@Test
	public void testBlacklistingUploadsReview() throws Exception {
		IStorageSystemProvider storage = createProject(server.url("/"));
		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(storage.openStorageSystem("gerrit"));
		CommitDescriptor change = new CommitDescriptor("gerrit-change-7", 10);
		// staged at the time of the change's analysed head; the retriever's commit tree gives it the unique time 11
		CommitDescriptor blacklisting = new CommitDescriptor("gerrit-change-7", 11);
		// The retriever's commit tree gets a node at timestamp 10 whose adjusted timestamp is 11,
		// the timestamp of the blacklisting commit; persist stores it so that the triggers, which
		// open the index themselves, see the node.
		CommitTree tree = project.openIndex(FindingBlacklistChangeRetriever.COMMIT_TREE_INDEX_NAME,
				CommitTreeIndex.class, null).loadTree();
		CommitTreeRevision revision = new CommitTreeRevision("b", "gerrit-change-7");
		tree.addNode(revision, 10, List.of(), null, null);
		((CommitTreeNode) tree.getNodeByRevision(revision)).setAdjustedTimestamp(11);
		tree.persist();
		CommitDescriptorIndex commitIndex = project.openIndex(CommitDescriptorIndex.NAME, CommitDescriptorIndex.class,
				null);
		// The blacklisting commit at 11 is a child of the change at 10, so the change stays the
		// last patch set that has a review log entry.
		commitIndex.insertCommit(new ParentedCommitDescriptor(change, Collections.emptyList()));
		commitIndex.insertCommit(new ParentedCommitDescriptor(blacklisting, List.of(change)));
		RepositoryLogIndex logIndex = project.openIndex(RepositoryLogIndex.INDEX_NAME, RepositoryLogIndex.class, null);
		// Revision 1111 belongs to the change at timestamp 10, which is why the expected upload
		// path names 1111 and not the blacklisting commit.
		logIndex.setEntry(new RepositoryLogEntry("1111", change, "Change", "tester", 1, 0, 0, "review"));
		// as the blacklisting's persister logs it
		logIndex.setEntry(new RepositoryLogEntry("finding-blacklisting:" + blacklisting, blacklisting, "Blacklisted",
				"alice", 0, 1, 0, FindingBlacklistChangeRetriever.FINDING_BLACKLIST_REPOSITORY_IDENTIFIER));
		// The file log and the element history record A.java as added by the change, which matches
		// the finding's location.
		project.openIndex(RepositoryLogFileIndex.INDEX_NAME, RepositoryLogFileIndex.class, null)
				.insertEntries(List.of(new RepositoryLogFileEntry(change, "A.java", false)));
		project.openIndex(ElementHistoryIndex.INDEX_NAME, ElementHistoryIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp("gerrit-change-7", 10))
				.setValue("A.java", new ElementHistoryEntry(ERepositoryChangeType.ADD, change));
		TrackedFinding finding = new TrackedFinding(new IndexFinding("Group", "Category", "Bad code",
				new ElementLocation("A.java", "A.java")), "F1", change, "partition");
		FindingChurnList churn = new FindingChurnList(change);
		churn.addAddedFindings(List.of(finding));
		project.openIndex(FindingChurnListIndex.INDEX_NAME, FindingChurnListIndex.class, null).setEntry(churn);
		// Like the other indexes read at a branch head, the tracked findings are written at
		// timestamp 10 of the change's branch; createProject declares them BRANCHED to allow this.
		project.openIndex(TrackedFindingsByIdIndex.INDEX_NAME, TrackedFindingsByIdIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp("gerrit-change-7", 10))
				.insertOrUpdateFindings(List.of(finding));
		// The project is put in the live analysis state before the triggers run.
		project.openIndex("analysis-progress", AnalysisProgressIndex.class, null)
				.setAnalysisState(EAnalysisState.LIVE_ANALYSIS);
		// The blacklisting of F1 carries the rationale "false positive", which the uploaded
		// comment must contain; it is written at timestamp 11, the blacklisting commit, while the
		// staged event below is at 10.
		FindingBlacklistInfo info = new FindingBlacklistInfo("F1", 20, "alice", "false positive");
		project.openIndex(FindingBlacklistIndex.INDEX_NAME, FindingBlacklistIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp("gerrit-change-7", 11)).setValue("F1", info);
		// The staging index holds, at the change, an added event for F1 in A.java, the
		// blacklisting that the Gerrit blacklist trigger reports on.
		project.openIndex(FindingBlacklistStagingIndex.INDEX_NAME, FindingBlacklistStagingIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp("gerrit-change-7", 10))
				.setCommitInfo(new FindingBlacklistCommit(change,
						List.of(FindingBlacklistEvent.createAddedEvent("F1", info, "alice", "A.java"))));

		// the trigger that the connector created, run on the blacklisting commit as the scheduler runs it
		for (BlockTrigger trigger : new TriggerCompiler(project.getSchema(), new SpecificationLoader(),
				IndexSchema.load(storage.openStorageSystem(IndexUtils.GLOBAL_PARTITION)))
						.compile(project.openProjectIndex(TriggerIndex.class, null).getAllEntries())) {
			// Only the compiled trigger whose name starts with the Gerrit blacklist trigger's
			// class name runs; the others are compiled but skipped.
			if (trigger.getName().startsWith(GerritFindingBlacklistTrigger.class.getSimpleName())) {
				// The job is a block trigger job named after the compiled trigger and bound to the
				// blacklisting commit at 11.
				trigger.init(new JobDescriptor("gerrit", ETriggerType.BLOCK, trigger.getName(), blacklisting, false),
						storage, new SimpleLogger(), null, null, null, null, null);
				trigger.execute();
			}
		}
		// a replayed blacklisting that changes nothing logs no entry
		for (CommitDescriptor commit : List.of(blacklisting, new CommitDescriptor("gerrit-change-7", 12))) {
			// The upload trigger runs at the blacklisting commit and at timestamp 12, which has no
			// commit or log entry; neither run may add a request.
			GerritAnalysisResultUploadTrigger uploadTrigger = new GerritAnalysisResultUploadTrigger();
			uploadTrigger.init(new JobDescriptor("gerrit", GerritAnalysisResultUploadTrigger.class, commit), storage,
					new SimpleLogger(), null, null, null, null, null);
			uploadTrigger.execute();
		}

		// One request in total means the only upload came from the blacklist trigger, and neither
		// run of the upload trigger sent a second review.
		assertEquals(1, requests.size());
		String request = requests.get(0);
		assertTrue(request, request.startsWith("POST /a/changes/7/revisions/1111/review "));
		// With its only finding blacklisted, the change now gets +1 rather than the -1 of the
		// first test.
		assertTrue(request, request.contains("\"Code-Review\":\"+1\""));
		assertTrue(request, request.contains("false positive"));
	}

	/**
	 * The jobs of a blacklisting commit run in the computed order: the Gerrit blacklist trigger, which votes on the
	 * finding blacklist, after the persister that writes it; and every trigger after each one whose stores it reads
	 * at the same commit, with no cycle cutting the order.
	 */
	@Test
	public void testBlacklistTriggerRunsAfterPersister() throws Exception {
		AnalysisTestUtils.registerAnalyses();
		IStorageSystemProvider storage = createProject(server.url("/"));
		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(storage.openStorageSystem("gerrit"));
		// The compiler turns the trigger entries stored by the project creation into block
		// triggers, using the project schema and the schema of the global partition.
		List<BlockTrigger> triggers = new TriggerCompiler(project.getSchema(), new SpecificationLoader(),
				IndexSchema.load(storage.openStorageSystem(IndexUtils.GLOBAL_PARTITION)))
						.compile(project.openProjectIndex(TriggerIndex.class, null).getAllEntries());
		Map<String, Integer> orderIndexes = new HashMap<>();
		for (BlockTrigger writer : triggers) {
			// The key is the trigger's name cut at its first non-letter, e.g.
			// "GerritFindingBlacklistTrigger" followed by any suffix gives
			// "GerritFindingBlacklistTrigger"; if two triggers share that prefix, the later one
			// overwrites the earlier.
			orderIndexes.put(writer.getName().replaceAll("[^A-Za-z].*", ""), writer.getExecutionOrderIndex());
			for (BlockTrigger reader : triggers) {
				// Every ordered pair is checked, skipping a trigger paired with itself: when the
				// reader reads any store that the writer writes, its order index must be strictly
				// greater, so two triggers that read each other's stores always fail one of the
				// checks.
				if (reader != writer && reader.getReadStores().stream().anyMatch(writer.getWriteStores()::contains)) {
					assertTrue(reader + " after " + writer,
							reader.getExecutionOrderIndex() > writer.getExecutionOrderIndex());
				}
			}
		}
		// The named pair is checked on its own as well, because the loop above only covers
		// triggers whose stores overlap.
		assertTrue(orderIndexes.toString(), orderIndexes.get(GerritFindingBlacklistTrigger.class.getSimpleName())
				> orderIndexes.get(FindingBlacklistChangePersister.class.getSimpleName()));
	}

	/**
	 * Creates the project "gerrit" with a voting Gerrit connector (behind the licence check, which registers the
	 * connector) whose account points at the given URL.
	 */
	private static IStorageSystemProvider createProject(String gerritUrl) throws Exception {
		IStorageSystemProvider storage = ConnectorProjectTestUtils.createStorage();
		// The account "gerrit" gets the given URL and a user name and password, which the
		// connector uses for its uploads.
		LocalHttpServer.storeAccount(IndexUtils.openExternalCredentialsIndex(IndexUtils.getGlobalPartition(storage)), "gerrit",
				gerritUrl, "melnevo", "secret");
		ConnectorProjectTestUtils.createProject(storage, GerritRepositoryConnectorDescriptor.class,
				"{\"name\": \"Gerrit project\", \"id\": \"gerrit\", "
						+ "\"connectors\": [{\"type\": \"Gerrit\", \"options\": {\"Account\": \"gerrit\", \"Project Name\": "
						+ "\"project\", \"Included file names\": \"**.java\", \"Repository identifier\": \"review\", "
						+ "\"Enable Voting\": \"true\"}}]}",
				false);
		// The schema is loaded after the project is created, so the entries below are added to the
		// schema that the creation stored, and save writes them back to the partition.
		IStorageSystem partition = storage.openStorageSystem("gerrit");
		IndexSchema schema = IndexSchema.load(partition);
		schema.addEntry(CommitDescriptorIndex.NAME, CommitDescriptorIndex.class);
		schema.addEntry(RepositoryLogIndex.INDEX_NAME, RepositoryLogIndex.class);
		schema.addEntry(FindingChurnListIndex.INDEX_NAME, FindingChurnListIndex.class);
		schema.addEntry(RepositoryLogFileIndex.INDEX_NAME, RepositoryLogFileIndex.class);
		// Every index that the tests open with a branch head and write timestamp is declared
		// BRANCHED here: element history, tracked findings, blacklist and staging.
		schema.addEntry(ElementHistoryIndex.INDEX_NAME, ElementHistoryIndex.class, EStorageOption.COMPRESSED,
				EStorageOption.BRANCHED);
		schema.addEntry("analysis-progress", AnalysisProgressIndex.class);
		schema.addEntry(TrackedFindingsByIdIndex.INDEX_NAME, TrackedFindingsByIdIndex.class, EStorageOption.BRANCHED);
		schema.addEntry(FindingBlacklistChangeRetriever.COMMIT_TREE_INDEX_NAME, CommitTreeIndex.class);
		schema.addEntry(FindingBlacklistIndex.INDEX_NAME, FindingBlacklistIndex.class, EStorageOption.BRANCHED);
		schema.addEntry(FindingBlacklistStagingIndex.INDEX_NAME, FindingBlacklistStagingIndex.class,
				EStorageOption.COMPRESSED, EStorageOption.BRANCHED, EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP);
		schema.save(partition);
		return storage;
	}
}
