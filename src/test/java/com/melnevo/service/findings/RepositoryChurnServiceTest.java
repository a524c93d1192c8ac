package com.melnevo.service.findings;

import static com.melnevo.index.repository.ConnectorProjectTestUtils.insertCommit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.service.ServiceTestServer;

import com.melnevo.service.MelnevoServiceTestServer;

/**
 * The repository churn of a merge request ({@code merge-request-repository-churn}): the log
 * entries of the commits of the source branch since it forked from the target.
 */
public class RepositoryChurnServiceTest {

	/** The server. */
	private static ServiceTestServer server;

	/**
	 * Starts the server with the project "p": a feature branch forks from master at m2 with the
	 * commits f1 (logged) and f2 (not logged yet), master goes on with m3.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		LocalLockProvider lockProvider = new LocalLockProvider();
		IStorageSystemProvider storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(lockProvider));
		server = new MelnevoServiceTestServer(storage, lockProvider, new LocalMessageBroker());
		IndexUtils.getGlobalStorageSystemFromProvider(storage).openGlobalIndex(ProjectIndex.class, null).setValue("p",
				new ProjectInfo("p", "p"));

		IndexSchema schema = new IndexSchema();
		schema.addEntry(CommitDescriptorIndex.NAME, CommitDescriptorIndex.class, EStorageOption.COMMIT_ISOLATED);
		schema.addEntry(RepositoryLogIndex.INDEX_NAME, RepositoryLogIndex.class, EStorageOption.COMMIT_ISOLATED);
		schema.save(storage.openStorageSystem("p"));
		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(storage.openStorageSystem("p"));
		CommitDescriptorIndex commits = project.openProjectIndex(CommitDescriptorIndex.class, null);
		CommitDescriptor m1 = insertCommit(commits, "master", 10);
		CommitDescriptor m2 = insertCommit(commits, "master", 20, m1);
		CommitDescriptor f1 = insertCommit(commits, "feature", 25, m2);
		insertCommit(commits, "master", 30, m2);
		insertCommit(commits, "feature", 35, f1);
		project.openProjectIndex(RepositoryLogIndex.class, null)
				.setEntry(new RepositoryLogEntry("r1", f1, "Add the feature", "bob", 1, 0, 0, "repo"));
	}

	/** Stops the server. */
	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** The logged commit of the branch is listed with its message, the other one as without entry. */
	@Test
	public void testChurnOfBranch() throws Exception {
		ServiceTestServer.Response churn = server.call("GET",
				"p/p/merge-request-repository-churn?source=feature:35&target=master:30", "admin:admin", null);
		assertEquals(200, churn.status);
		assertTrue(churn.body, churn.body.contains("\"message\":\"Add the feature\""));
		assertTrue(churn.body, churn.body.contains("\"commitsWithoutLogEntry\":[{")
				&& churn.body.endsWith("\"branchName\":\"feature\",\"timestamp\":35}]}"));
		assertTrue(churn.body, !churn.body.contains("\"timestamp\":30"));
	}
}
