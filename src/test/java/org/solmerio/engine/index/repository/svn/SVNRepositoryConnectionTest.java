/*
 * Builds real Subversion repositories on disk with SVNKit's commit editor and drives
 * SVNRepositoryConnection against their local URLs: it expands the commit tree in steps, reads
 * change sets per revision, and crawls and reads contents, including an external. A third test
 * runs a whole project through the Subversion connector. The helpers open, writeFile, commitFile
 * and close wrap the editor protocol, in which each opened directory is closed in reverse order
 * before closeEdit ends the commit. Each test gets its own temporary folder, so revisions start at
 * 1 in every test.
 */
package org.solmerio.engine.index.repository.svn;

import static com.melnevo.index.repository.ConnectorProjectTestUtils.describeNodes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;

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
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.logging.SimpleLogger;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

import com.melnevo.index.repository.ConnectorProjectTestUtils;

/** Tests the change retrieval of {@link SVNRepositoryConnection} and its connector on a local file:// repository. */
public class SVNRepositoryConnectionTest {

	/** Holds the repository. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Commits to trunk and to a branch copied from it and checks the commit tree (parents across
	 * branches), the change sets, the crawl and the contents.
	 */
	@Test
	public void testChangeRetrievalAcrossBranches() throws Exception {
		SVNURL url = SVNRepositoryFactory.createLocalRepository(new File(folder.getRoot(), "repo"), true, false);
		SVNRepository repository = SVNUtils.createRepository(url, null, null);
		ISVNEditor editor = open(repository);
		// Revision 1 creates trunk with A.java and readme.txt plus an empty branches directory;
		// commitFile then makes revision 2 by editing trunk/A.java.
		editor.addDir("trunk", null, -1);
		writeFile(editor, "trunk/A.java", "a1", true);
		writeFile(editor, "trunk/readme.txt", "text", true);
		editor.closeDir();
		editor.addDir("branches", null, -1);
		close(editor);
		commitFile(repository, "trunk", "A.java", "a2");
		editor = open(repository);
		// Revision 3 copies /trunk as of revision 2 into branches/b; branches already exists and
		// is opened, not added, and the two closeDir calls close b and then branches, leaving the
		// root for close.
		editor.openDir("branches", -1);
		editor.addDir("branches/b", "/trunk", 2);
		editor.closeDir();
		editor.closeDir();
		close(editor);
		// Revision 4 edits A.java on the branch and revision 5 edits it on trunk, so trunk moves
		// on after the fork.
		commitFile(repository, "branches/b", "A.java", "b");
		commitFile(repository, "trunk", "A.java", "a5");

		IncludeExcludeAntPatternSupport codePatterns = new IncludeExcludeAntPatternSupport();
		// Only .java files are included, which keeps readme.txt out of the change sets and the
		// crawl.
		codePatterns.addIncludePattern("**.java");
		SVNRepositoryConnection connection = new SVNRepositoryConnection("svn", url.toString(), null, null,
				codePatterns, "", "", true, false, new IncludeExcludeAntPatternSupport(),
				new IncludeExcludeRegexSupport(), null, new SimpleLogger());
		CommitTree tree = new CommitTreeIndex(new InMemoryStore()).loadTree();
		// The first expansion adds only trunk's revisions 1 and 2 and the second adds the other
		// three, as the two assertions show; each entry reads as branch:revision followed by its
		// parent after the less-than sign.
		connection.expandCommitTree(tree, new SimpleLogger());
		assertEquals(Set.of("trunk:1", "trunk:2<trunk:1"), describeNodes(tree));
		connection.expandCommitTree(tree, new SimpleLogger());
		assertEquals(Set.of("trunk:1", "trunk:2<trunk:1", "b:3<trunk:2", "b:4<b:3", "trunk:5<trunk:2"),
				describeNodes(tree));

		// Paths in the change set are relative to the branch root, so trunk/A.java appears as
		// A.java.
		RepositoryChangeSet trunkChange = connection.getChangeSet(new CommitTreeRevision("2", "trunk"), null);
		assertEquals(Set.of("A.java"), trunkChange.getChangePaths());
		assertEquals(ERepositoryChangeType.EDIT, trunkChange.getChangeInfo("A.java").getChangeType());
		// The copy that creates branch b carries no file change of its own, so its change set is
		// empty.
		assertTrue(connection.getChangeSet(new CommitTreeRevision("3", "b"), null).isEmpty());
		CommitTreeRevision branchHead = new CommitTreeRevision("4", "b");
		assertEquals(Set.of("A.java"), connection.getChangeSet(branchHead, null).getChangePaths());

		// At the branch head the content is the branch's "b", not the "a5" that trunk got in the
		// later revision 5.
		assertEquals(Set.of("A.java"), connection.crawl(branchHead));
		List<byte[]> content = connection.getContent(Collections.singletonList("A.java"), branchHead);
		assertEquals("b", new String(content.get(0), StandardCharsets.UTF_8));
		connection.close();
	}

	/** Files of an included external are crawled and read at the external's target path. */
	@Test
	public void testExternalsAreCrawledAndRead() throws Exception {
		SVNURL url = SVNRepositoryFactory.createLocalRepository(new File(folder.getRoot(), "repo"), true, false);
		ISVNEditor editor = open(SVNUtils.createRepository(url, null, null));
		editor.addDir("lib", null, -1);
		writeFile(editor, "lib/L.java", "library", true);
		editor.closeDir();
		editor.addDir("trunk", null, -1);
		// The svn:externals value maps the repository-relative URL ^/lib to the subdirectory ext
		// of trunk, so lib/L.java is expected as ext/L.java.
		editor.changeDirProperty("svn:externals", SVNPropertyValue.create("^/lib ext"));
		writeFile(editor, "trunk/A.java", "a", true);
		editor.closeDir();
		close(editor);

		// The connection points at trunk itself rather than at the repository root, so crawled
		// paths are relative to trunk.
		SVNRepositoryConnection connection = new SVNRepositoryConnection("svn", url.appendPath("trunk", false)
				.toString(), null, null, new IncludeExcludeAntPatternSupport(), "", "", false, true,
				new IncludeExcludeAntPatternSupport(), new IncludeExcludeRegexSupport(), null, new SimpleLogger());
		CommitTreeRevision revision = new CommitTreeRevision("1", "trunk");
		assertEquals(Set.of("A.java", "ext/L.java"), connection.crawl(revision));
		// Contents come back in the order of the requested paths, so the external's file comes
		// first.
		List<byte[]> content = connection.getContent(List.of("ext/L.java", "A.java"), revision);
		assertEquals("library", new String(content.get(0), StandardCharsets.UTF_8));
		assertEquals("a", new String(content.get(1), StandardCharsets.UTF_8));
		connection.close();
	}

	/**
	 * A project with the Subversion connector (behind the licence check, which registers it) on the trunk of a local
	 * repository validates and reads the repository's commits.
	 */
	@Test
	public void testProjectWithSubversionConnector() throws Exception {
		SVNURL url = SVNRepositoryFactory.createLocalRepository(new File(folder.getRoot(), "repo"), true, false);
		SVNRepository repository = SVNUtils.createRepository(url, null, null);
		ISVNEditor editor = open(repository);
		editor.addDir("trunk", null, -1);
		writeFile(editor, "trunk/A.java", "a1", true);
		editor.closeDir();
		close(editor);
		commitFile(repository, "trunk", "A.java", "a2");

		IStorageSystemProvider storage = ConnectorProjectTestUtils.createStorage();
		ConnectorProjectTestUtils.storeAccountAndWorkingDirectory(storage, "svn", url.toString(),
				folder.newFolder("work").getPath());
		// The project's connector uses the account stored above with the path suffix trunk, so the
		// expected changes are the two trunk revisions.
		ConnectorProjectTestUtils.createProject(storage, SVNRepositoryConnectorDescriptor.class,
				"{\"name\": \"SVN project\", \"id\": \"svn\", \"connectors\": [{\"type\": \"Subversion\", "
						+ "\"options\": {\"Account\": \"svn\", \"Path suffix\": \"trunk\", \"Included file names\": "
						+ "\"**.java\", \"Start revision\": \"\"}}]}",
				true);
		assertEquals(Set.of("trunk:1", "trunk:2"),
				ConnectorProjectTestUtils.retrieveChanges(storage, "svn", SVNChangeRetriever.class, "repository1"));
	}

	/** Commits new content of an existing file in the given directory. */
	private static void commitFile(SVNRepository repository, String directory, String name, String content)
			throws Exception {
		ISVNEditor editor = open(repository);
		// The path grows by one segment per loop, so for branches/b the editor opens branches and
		// then branches/b, each parent before its child.
		String path = "";
		for (String segment : directory.split("/")) {
			path += (path.isEmpty() ? "" : "/") + segment;
			editor.openDir(path, -1);
		}
		writeFile(editor, directory + "/" + name, content, false);
		// One closeDir per opened segment; the root opened in open is closed afterwards by close.
		for (int i = 0; i < directory.split("/").length; i++) {
			editor.closeDir();
		}
		close(editor);
	}

	/** Opens a commit editor at the root. */
	private static ISVNEditor open(SVNRepository repository) throws Exception {
		// commits apart in time, as the connection orders revisions by their timestamps
		Thread.sleep(5);
		ISVNEditor editor = repository.getCommitEditor("change", null);
		// A revision of -1 opens the root against the latest revision; the caller must close it
		// through close.
		editor.openRoot(-1);
		return editor;
	}

	/** Closes the root and the commit. */
	private static void close(ISVNEditor editor) throws Exception {
		editor.closeDir();
		// closeEdit finishes the commit and needs the root to be closed first.
		editor.closeEdit();
	}

	/** Adds or changes a file in the open directory. */
	private static void writeFile(ISVNEditor editor, String path, String content, boolean isNew) throws Exception {
		// New files are added and existing ones opened; either way the content below replaces the
		// whole text.
		if (isNew) {
			editor.addFile(path, null, -1);
		} else {
			editor.openFile(path, -1);
		}
		editor.applyTextDelta(path, null);
		// With a null base checksum, sendDelta streams the full new content and returns its
		// checksum, which closeFile hands to the repository.
		String checksum = new SVNDeltaGenerator().sendDelta(path,
				new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), editor, true);
		editor.closeFile(path, checksum);
	}
}
