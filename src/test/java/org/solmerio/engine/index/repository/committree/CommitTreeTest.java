package org.solmerio.engine.index.repository.committree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.lib.commons.string.StringUtils;

/** Tests the commit tree across branches, kept in a {@link CommitTreeIndex}. */
public class CommitTreeTest {

	/** The index holding the tree. */
	private CommitTreeIndex index;

	/** Creates an empty index. */
	@Before
	public void setUp() {
		index = new CommitTreeIndex(new InMemoryStorageSystem(new LocalLockProvider()).openStore("tree"));
	}

	/** Returns the revision of the given name on the given branch. */
	private static CommitTreeRevision revision(String name, String branch) {
		return new CommitTreeRevision(name, branch);
	}

	/**
	 * A feature branch forks from the first master commit: each branch keeps its latest revision, a
	 * node that skips the latest revision of its branch is reported, and the tree with all nodes is
	 * read back from the index after persisting.
	 */
	@Test
	public void branchesArePersistedWithTheirParents() throws Exception {
		CommitTree tree = index.loadTree();
		List<String> warnings = new ArrayList<>();
		tree.addNode(revision("m1", "master"), 100, Collections.emptyList(), warnings::add, null);
		tree.addNode(revision("m2", "master"), 200, Arrays.asList(revision("m1", "master")), warnings::add, null);
		tree.addNode(revision("f1", "feature"), 150, Arrays.asList(revision("m1", "master")), warnings::add, null);
		assertTrue(warnings.isEmpty());

		tree.addNode(revision("m3", "master"), 300, Arrays.asList(revision("m1", "master")), warnings::add, null);
		assertEquals(1, warnings.size());
		tree.persist();

		CommitTree loaded = index.loadTree();
		assertEquals("m3", loaded.getLatestContainedRevisionByBranch().get("master"));
		assertEquals("f1", loaded.getLatestContainedRevisionByBranch().get("feature"));
		assertEquals(4, loaded.getAllNodes().size());
		assertEquals(1, index.getAllNodes("feature").size());
		assertEquals(Arrays.asList(revision("m1", "master")),
				loaded.getNodeByRevision(revision("f1", "feature")).getParentRevisions());
		assertEquals("m2", loaded.resolveLatestRevisionBefore("master", 250).get());
		assertFalse(loaded.resolveLatestRevisionBefore("feature", 120).isPresent());
		assertFalse(loaded.nodeExists(revision("f1", "master")));
	}

	/**
	 * The rollback that a pre-commit upload schedules for the user's branch removes the branch's nodes from a commit
	 * tree of the project, so that the next upload's node needs no parent on the branch, and leaves the data without
	 * branches of the other commits.
	 */
	@Test
	public void precommitRollbackRemovesTheBranchAndKeepsUnbranchedData() throws Exception {
		InMemoryStorageSystem partition = new InMemoryStorageSystem(new LocalLockProvider());
		IndexSchema schema = new IndexSchema();
		schema.addEntry("precommit-commit-tree", CommitTreeIndex.class);
		schema.addEntry("metric-schema", MetaIndex.class, EStorageOption.HISTORIZED);
		schema.save(partition);
		SchemaAwareStorageSystem storageSystem = new SchemaAwareStorageSystem(partition);
		ConvenientStore historized = new ConvenientStore(schema.applyStoreOptions(schema.getEntry("metric-schema"),
				storageSystem.openStore("metric-schema"), false, HistoryAccessOption.readHeadWriteTimestampUnbranched(50)));
		historized.putWithString("loc", StringUtils.stringToBytes("Lines of Code"));
		String branch = PreCommitUtils.createPrecommitBranchName("admin");
		index = storageSystem.openIndex("precommit-commit-tree", CommitTreeIndex.class, null);
		CommitTree tree = index.loadTree();
		tree.addNode(revision("u1", branch), 100, Collections.emptyList(), message -> {
		}, null);
		tree.persist();

		StoreRollbackUtils.performRollback(storageSystem, Collections.singletonMap(branch, 1L));
		assertTrue(index.getAllNodes(branch).isEmpty());
		List<String> warnings = new ArrayList<>();
		index.loadTree().addNode(revision("u2", branch), 200, Collections.emptyList(), warnings::add, null);
		assertTrue(warnings.toString(), warnings.isEmpty());
		assertEquals("Lines of Code", StringUtils.bytesToString(historized.getWithString("loc")));
	}
}
