/*
 * Creates project p with the core configuration on in-memory storage, records two revisions of
 * branch default in three of its indexes, rolls the project back to the first one and checks that
 * each index keeps only that one. The second commit is inserted with the first as its parent, so
 * the two form one line of history.
 */
package org.solmerio.engine.persistence.rollback;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.index.configuration.analyses.CoreConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;

/** Tests the rollback of the stores of a project created by the core configuration. */
public class StoreRollbackUtilsTest {

	/**
	 * A rollback to the first revision removes the second one from the commit descriptors, the
	 * repository log and the metric trend.
	 */
	@Test
	public void testRollbackRemovesDiscardedRevision() throws Exception {
		IStorageSystemProvider storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(null));
		// The global storage system is set up on the provider before the project is created in it.
		IndexUtils.getGlobalStorageSystemFromProvider(storage);
		ProjectCreationProxy proxy = new ProjectCreationProxy("p");
		// The core configuration fills the proxy, which then creates project p in the storage.
		new CoreConfiguration().configureProject(proxy);
		proxy.createProject(storage, false);
		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(storage.openStorageSystem("p"));
		CommitDescriptorIndex commits = project.openProjectIndex(CommitDescriptorIndex.class, null);
		RepositoryLogIndex log = project.openProjectIndex(RepositoryLogIndex.class, null);
		MetricTrendIndex trend = project.openIndex("metric-trend", MetricTrendIndex.class, null);
		CommitDescriptor first = new CommitDescriptor("default", 10);
		CommitDescriptor second = new CommitDescriptor("default", 20);
		commits.insertCommit(new ParentedCommitDescriptor(first));
		commits.insertCommit(new ParentedCommitDescriptor(second, first));
		for (CommitDescriptor commit : List.of(first, second)) {
			log.setEntry(new RepositoryLogEntry("r" + commit.getTimestamp(), commit, "import", "a", 1, 0, 0, "repo"));
			// Each revision gets a log entry r10 or r20 and a trend row for F.java holding its
			// timestamp.
			trend.addEntry("F.java", commit, new Object[] { commit.getTimestamp() });
		}

		// The map gives the timestamp to keep for each branch, here 10 for default, which discards
		// the revision at 20.
		StoreRollbackUtils.performRollback(project, Collections.singletonMap("default", 10L));

		assertEquals(List.of(first), commits.getAllCommits());
		// The range 0 to Long.MAX_VALUE covers every timestamp, so only one of the two entries is
		// left anywhere.
		assertEquals(1, log.getEntries(0, Long.MAX_VALUE).size());
		assertEquals(1, trend.extractTrend("F.java", List.of(first, second)).size());
	}
}
