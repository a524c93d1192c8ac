package com.melnevo.index.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand.FastForwardMode;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;

import com.google.gson.Gson;
import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.index.repository.ConnectorProjectTestUtils;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.service.MelnevoServiceTestServer;

/** Tests the tracking of findings over the commits of a Git project with branch analysis. */
public class IndexBasedFindingsTrackerTest {

	/** Holds the repository and the working directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A merge commit lists the findings that the merged branch added ('z') and removed ('r') as added and removed in
	 * the branch, with their branch ids, and not as its own; the findings that the merge itself adds ('q') and removes
	 * ('w', living on both parents) are its own. The debug list takes the causes of the feature's first commit against
	 * its parent on master: it removes 'r' from A.java and leaves an empty type there.
	 */
	@Test
	public void testChurnOfMergeCommit() throws Exception {
		File repositoryDirectory = new File(folder.newFolder("repositories"), "project");
		RevCommit feature;
		RevCommit merge;
		try (Git git = Git.init().setDirectory(repositoryDirectory).call()) {
			ConnectorProjectTestUtils.commit(git, "C.java", deadStoreClass("C", "w"), "c0");
			ConnectorProjectTestUtils.commit(git, "A.java", deadStoreClass("A", "r"), "c1");
			git.checkout().setCreateBranch(true).setName("feature").call();
			AnalysisTestUtils.writeFile(repositoryDirectory, "A.java", "class A {\n}\n");
			feature = ConnectorProjectTestUtils.commit(git, "B.java", deadStoreClass("B", "z"), "f1");
			git.checkout().setName("master").call();
			ConnectorProjectTestUtils.commit(git, "D.java", "class D {\n}\n", "c2");
			git.merge().include(feature).setFastForward(FastForwardMode.NO_FF).setCommit(false).call();
			merge = ConnectorProjectTestUtils.commit(git, "C.java", deadStoreClass("C", "q"), "merge");
		}
		LocalLockProvider lockProvider = new LocalLockProvider();
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		MelnevoServiceTestServer server = new MelnevoServiceTestServer(
				new PartitionedStorageSystemProvider(new InMemoryStorageSystem(lockProvider)), lockProvider,
				messageBroker);
		try {
			AnalysisTestUtils.registerAnalyses();
			ConfigRegistry.getInstance().addConnectorDescriptor(GitRepositoryConnectorDescriptor.class);
			IndexUtils.openAnalysisProfileIndex(server.storage).setValue("Java",
					AnalysisTestUtils.createJavaProfile("Java"));
			ConnectorProjectTestUtils.storeAccountAndWorkingDirectory(server.storage, "local",
					repositoryDirectory.getParent(), folder.newFolder("work").getPath());
			server.call("PUT", "create-project", "admin:admin", "{\"name\": \"Git\", \"id\": \"git\", "
					+ "\"analysisProfileName\": \"Java\", \"connectors\": [{\"type\": \"Git\", \"options\": "
					+ "{\"Account\": \"local\", \"Path suffix\": \"project\", \"Included file names\": \"**.java\", "
					+ "\"Enable branch analysis\": \"true\"}}]}");
			AnalysisTestUtils.startWorkers(server.storage, lockProvider, messageBroker);

			Map<?, ?> branchChurn = churn(server, "feature:" + feature.getCommitTime() * 1000L);
			Map<?, ?> mergeChurn = churn(server, "master:" + merge.getCommitTime() * 1000L);
			assertEquals(ids(branchChurn, "addedFindings", "z"), ids(mergeChurn, "findingsAddedInBranch", "z"));
			assertEquals(ids(branchChurn, "removedFindings", "r"), ids(mergeChurn, "findingsRemovedInBranch", "r"));
			assertEquals(Set.of(), ids(mergeChurn, "addedFindings", "z"));
			assertEquals(Set.of(), ids(mergeChurn, "removedFindings", "r"));
			assertFalse(ids(mergeChurn, "addedFindings", "q").isEmpty());
			assertFalse(ids(mergeChurn, "removedFindings", "w").isEmpty());
			assertEquals(Set.of(), ids(mergeChurn, "findingsRemovedInBranch", "w"));
			String csv = server.call("GET", "p/git/debug-findings-list.csv", "admin:admin", null).body;
			String featureCommit = "feature:" + feature.getCommitTime() * 1000L;
			assertTrue(csv, csv.contains(";" + featureCommit + ";change to affected file;A.java"));
			assertTrue(csv, csv.contains(";" + featureCommit + ";change in affected file;null;still alive;A.java"));
		} finally {
			server.stop();
		}
	}

	/** Returns a class whose method assigns a value to the variable that is never read. */
	private static String deadStoreClass(String name, String variable) {
		return AnalysisTestUtils.DEAD_STORE_CLASS.replace("class A", "class " + name).replace("y", variable);
	}

	/** Waits for the finding churn list of the commit and returns it. */
	private static Map<?, ?> churn(MelnevoServiceTestServer server, String commit) throws Exception {
		Map<?, ?> churn = null;
		for (int i = 0; i < 240 && churn == null; i++) {
			Thread.sleep(500);
			churn = new Gson().fromJson(server.call("GET", "p/git/finding-churn-list/" + commit, "admin:admin",
					null).body, Map.class);
		}
		return churn;
	}

	/** Returns the ids of the findings of the list of the churn whose message names the variable. */
	private static Set<Object> ids(Map<?, ?> churn, String list, String variable) {
		return ((List<?>) churn.get(list)).stream().map(Map.class::cast)
				.filter(finding -> finding.get("message").toString().contains("'" + variable + "'"))
				.map(finding -> finding.get("id")).collect(Collectors.toSet());
	}
}
