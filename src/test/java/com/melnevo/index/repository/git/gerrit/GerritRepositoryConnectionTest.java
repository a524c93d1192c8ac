package com.melnevo.index.repository.git.gerrit;

import static org.junit.Assert.assertEquals;

import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.logging.SimpleLogger;

/** Tests the review branches that {@link GerritRepositoryConnection} reads from the change refs of a project. */
public class GerritRepositoryConnectionTest {

	/** Holds the repository and the working directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Two patch sets of change 7 (both on top of master) become one review branch: the first patch set
	 * forks from master, the second follows the first.
	 */
	@Test
	public void testPatchSetsFormReviewBranch() throws Exception {
		File projectDirectory = new File(folder.newFolder("gerrit"), "project");
		Git git = Git.init().setDirectory(projectDirectory).call();
		RevCommit base = commit(git, "A.java", "a1", "base");
		RevCommit patchSet1 = commit(git, "A.java", "a2", "change\n\nChange-Id: I0123456789abcdef");
		git.reset().setMode(ResetType.HARD).setRef(base.name()).call();
		RevCommit patchSet2 = commit(git, "A.java", "a3", "change amended\n\nChange-Id: I0123456789abcdef");
		git.reset().setMode(ResetType.HARD).setRef(base.name()).call();
		createRef(git, "refs/changes/07/7/1", patchSet1);
		createRef(git, "refs/changes/07/7/2", patchSet2);
		git.close();

		IncludeExcludeAntPatternSupport codePatterns = new IncludeExcludeAntPatternSupport();
		codePatterns.addIncludePattern("**.java");
		IncludeExcludeRegexSupport branchPatterns = new IncludeExcludeRegexSupport();
		branchPatterns.addIncludePattern(".*");
		GerritRepositoryConnection connection = new GerritRepositoryConnection("gerrit", "master", codePatterns, "",
				"", true, branchPatterns, projectDirectory.getParentFile().toURI(), null, null,
				folder.newFolder("work").getPath(), "project", "project", new GitRepositoryInfoIndex(new InMemoryStore()),
				false, 1, 1, Optional.empty(), new SimpleLogger());
		CommitTree tree = new CommitTreeIndex(new InMemoryStore()).loadTree();
		connection.expandCommitTree(tree, new SimpleLogger());

		String change = GerritRepositoryConnection.GERRIT_BRANCH_PREFIX + "7:";
		assertEquals(Set.of("master:" + base.name(), change + patchSet1.name() + "<master:" + base.name(),
				change + patchSet2.name() + "<" + change + patchSet1.name()), describeNodes(tree));
		connection.close();
	}

	/** Points the ref at the commit. */
	private static void createRef(Git git, String name, RevCommit commit) throws Exception {
		RefUpdate update = git.getRepository().updateRef(name);
		update.setNewObjectId(commit);
		update.update();
	}

	/** Writes the file and commits it. */
	private static RevCommit commit(Git git, String path, String content, String message) throws Exception {
		Files.write(new File(git.getRepository().getWorkTree(), path).toPath(), content.getBytes(StandardCharsets.UTF_8));
		git.add().addFilepattern(".").call();
		// commits apart in time, as the commit tree orders commits by their timestamps
		Thread.sleep(1100);
		return git.commit().setMessage(message).setAuthor("tester", "tester@example.org").call();
	}

	/** Returns the nodes of the tree as branch:revision, followed by "<" and the parents. */
	private static Set<String> describeNodes(CommitTree tree) throws Exception {
		Set<String> result = new HashSet<>();
		for (CommitTreeNode node : tree.getAllNodes()) {
			StringBuilder description = new StringBuilder(node.getRevision().getBranchName() + ":"
					+ node.getRevision().getRevision());
			for (CommitTreeRevision parent : node.getParentRevisions()) {
				description.append("<").append(parent.getBranchName()).append(":").append(parent.getRevision());
			}
			result.add(description.toString());
		}
		return result;
	}
}
