package org.solmerio.engine.index.shared;

import static com.melnevo.index.repository.ConnectorProjectTestUtils.commit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Tests the clone and the commit lookup of {@link GitUtils}. */
public class GitUtilsTest {

	/** Holds the repository and the clone. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Credentials with an SSH key clone a repository that is not reached over SSH; a branch is
	 * found by its name, and an unknown branch name is a repository error.
	 */
	@Test
	public void testCloneWithKeyAndCommitLookup() throws Exception {
		File repositoryDirectory = folder.newFolder("repo");
		Git git = Git.init().setDirectory(repositoryDirectory).call();
		RevCommit first = commit(git, "A.java", "a1", "first");
		git.close();

		Repository clone = GitUtils.cloneAndSetUpRepository(new File(folder.getRoot(), "clone"),
				repositoryDirectory.toURI(), GitUtils.createCredentialsProvider("user", "secret", "key"));

		assertEquals(first.name(), GitUtils.getCommit(clone, "master").name());
		assertThrows(RepositoryException.class, () -> GitUtils.getCommit(clone, "mastr"));
		clone.close();
	}

	/**
	 * A folder without a repository inside a work tree is not found as the work tree's repository; one inside a bare
	 * repository is found as that one.
	 */
	@Test
	public void testExistingRepositoryOfInnerFolder() throws Exception {
		File workTree = folder.newFolder("work");
		Git.init().setDirectory(workTree).call().close();
		File inner = new File(workTree, "inner");
		inner.mkdir();
		assertThrows(RepositoryException.class, () -> GitUtils.getExistingRepository(inner.toURI()));

		File bare = folder.newFolder("bare");
		Git.init().setBare(true).setDirectory(bare).call().close();
		Repository repository = GitUtils.getExistingRepository(new File(bare, "refs").toURI());
		assertEquals(bare, repository.getDirectory());
		repository.close();
	}
}
