package com.melnevo.index.repository.git;

import static com.melnevo.index.repository.ConnectorProjectTestUtils.commit;
import static com.melnevo.index.repository.ConnectorProjectTestUtils.describeNodes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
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
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.logging.SimpleLogger;

import com.melnevo.index.configuration.AnalysisTestUtils;

/** Tests the commit and content retrieval of {@link GitRepositoryConnection} on a local repository. */
public class GitRepositoryConnectionTest {

	/** Holds the repository and the working directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Commits twice on master and once on a feature branch and checks the commit tree (the branch
	 * commit's parent on master), the change sets (an addition without origin), the crawl of the included files and the contents;
	 * a later commit on master is added by the next expansion.
	 */
	@Test
	public void testCommitAndContentRetrieval() throws Exception {
		File repositoryDirectory = folder.newFolder("repo");
		Git git = Git.init().setDirectory(repositoryDirectory).call();
		RevCommit first = commit(git, "A.java", "a1", "first");
		AnalysisTestUtils.writeFile(repositoryDirectory, "notes.txt", "not included");
		RevCommit second = commit(git, "B.java", "b1", "second");
		git.checkout().setCreateBranch(true).setName("feature").call();
		RevCommit third = commit(git, "A.java", "a2", "third");
		git.close();

		IncludeExcludeAntPatternSupport codePatterns = new IncludeExcludeAntPatternSupport();
		codePatterns.addIncludePattern("**.java");
		IncludeExcludeRegexSupport branchPatterns = new IncludeExcludeRegexSupport();
		branchPatterns.addIncludePattern(".*");
		GitRepositoryConnection connection = new GitRepositoryConnection("git", "master", codePatterns, "", "", true,
				branchPatterns, repositoryDirectory.toURI(), null, null, folder.newFolder("work").getPath(), "project",
				new GitRepositoryInfoIndex(new InMemoryStore()), false, 1, Optional.empty(), new SimpleLogger());
		CommitTree tree = new CommitTreeIndex(new InMemoryStore()).loadTree();
		connection.expandCommitTree(tree, new SimpleLogger());

		assertEquals(Set.of("master:" + first.name(), "master:" + second.name() + "<master:" + first.name(),
				"feature:" + third.name() + "<master:" + second.name()), describeNodes(tree));

		CommitTreeRevision featureHead = new CommitTreeRevision(third.name(), "feature");
		RepositoryChangeSet change = connection.getChangeSet(featureHead,
				List.of(new CommitTreeRevision(second.name(), "master")));
		assertEquals(Set.of("A.java"), change.getChangePaths());
		assertEquals(ERepositoryChangeType.EDIT, change.getChangeInfo("A.java").getChangeType());
		// an added file has no origin (JGit's old path of an addition is /dev/null)
		RepositoryChangeSet addition = connection.getChangeSet(new CommitTreeRevision(second.name(), "master"),
				List.of(new CommitTreeRevision(first.name(), "master")));
		assertEquals(ERepositoryChangeType.ADD, addition.getChangeInfo("B.java").getChangeType());
		assertNull(addition.getChangeInfo("B.java").getOriginPath());

		assertEquals(Set.of("A.java", "B.java"), connection.crawl(featureHead));
		assertEquals("a2", new String(connection.getContent("A.java", featureHead), StandardCharsets.UTF_8));
		assertEquals("a1", new String(connection.getContent("A.java", new CommitTreeRevision(second.name(), "master")),
				StandardCharsets.UTF_8));

		// a later expansion adds only the new commit
		git = Git.open(repositoryDirectory);
		git.checkout().setName("master").call();
		RevCommit fourth = commit(git, "B.java", "b2", "fourth");
		git.close();
		connection.expandCommitTree(tree, new SimpleLogger());
		assertEquals(4, tree.getAllNodes().size());
		assertEquals(Set.of("master:" + fourth.name() + "<master:" + second.name()), describeNodes(tree).stream()
				.filter(node -> node.startsWith("master:" + fourth.name())).collect(Collectors.toSet()));
		connection.close();
	}
}
