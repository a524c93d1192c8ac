package org.solmerio.engine.index.repository.filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.lib.commons.logging.NoOpLogger;

/**
 * Tests the retrieval of changes from a folder of Java files: each import compares the folder with
 * the cached files and adds a commit with the changes of the included files to the commit tree.
 */
public class FileSystemRepositoryConnectionTest {

	/** The folder read. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The storage of the cache and the commit tree. */
	private final InMemoryStorageSystem storage = new InMemoryStorageSystem(new LocalLockProvider());

	/** The connection of the last import. */
	private FileSystemRepositoryConnection connection;

	/** Imports the folder at the given time into the tree and returns the changes by path. */
	private Map<String, ERepositoryChangeType> importAt(long timestamp, CommitTree tree) throws Exception {
		IncludeExcludeAntPatternSupport patterns = new IncludeExcludeAntPatternSupport();
		patterns.addIncludePattern("**/*.java");
		IStore cache = storage.openStore("fs-cache");
		connection = new FileSystemRepositoryConnection("repo", "default",
				folder.getRoot(), patterns, null, null, false, new IncludeExcludeRegexSupport(), timestamp, cache,
				false);
		connection.expandCommitTree(tree, new NoOpLogger());
		RepositoryChangeSet changeSet = connection.getChangeSet(null, null);
		if (changeSet == null) {
			return null;
		}
		Map<String, ERepositoryChangeType> changes = new HashMap<>();
		for (String path : changeSet.getChangePaths()) {
			changes.put(path, changeSet.getChangeInfo(path).getChangeType());
		}
		assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "src/A.java").toPath()),
				connection.getContent("src/A.java", new CommitTreeRevision(Long.toString(timestamp), "default")));
		return changes;
	}

	/** Writes a file of the folder. */
	private File write(String path, String content) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * The first import adds the included files, the second sees an edit, a deletion and an
	 * addition and becomes the child of the first commit, whose contents stay readable; an import
	 * without changes adds nothing.
	 */
	@Test
	public void changesOfFolderBecomeCommits() throws Exception {
		CommitTree tree = new CommitTreeIndex(storage.openStore("commit-tree")).loadTree();
		File a = write("src/A.java", "class A {}");
		write("src/B.java", "class B {}");
		write("readme.txt", "not included");

		Map<String, ERepositoryChangeType> expected = new HashMap<>();
		expected.put("src/A.java", ERepositoryChangeType.ADD);
		expected.put("src/B.java", ERepositoryChangeType.ADD);
		assertEquals(expected, importAt(1000, tree));

		write("src/A.java", "class A { int x; }");
		a.setLastModified(a.lastModified() + 5000);
		new File(folder.getRoot(), "src/B.java").delete();
		write("src/C.java", "class C {}");
		expected.clear();
		expected.put("src/A.java", ERepositoryChangeType.EDIT);
		expected.put("src/B.java", ERepositoryChangeType.DELETE);
		expected.put("src/C.java", ERepositoryChangeType.ADD);
		assertEquals(expected, importAt(2000, tree));
		CommitTreeRevision first = new CommitTreeRevision("1000", "default");
		assertEquals("class A {}", new String(connection.getContent("src/A.java", first), StandardCharsets.UTF_8));
		assertEquals("class B {}", new String(connection.getContent("src/B.java", first), StandardCharsets.UTF_8));
		assertEquals(Arrays.asList(new CommitTreeRevision("1000", "default")),
				tree.getNodeByRevision(new CommitTreeRevision("2000", "default")).getParentRevisions());

		assertNull(importAt(3000, tree));
		assertEquals(2, tree.getAllNodes().size());
	}
}
