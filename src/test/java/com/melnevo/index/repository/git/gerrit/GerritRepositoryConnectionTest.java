package com.melnevo.index.repository.git.gerrit;

import static com.melnevo.index.repository.ConnectorProjectTestUtils.commit;
import static com.melnevo.index.repository.ConnectorProjectTestUtils.describeNodes;
import static org.junit.Assert.assertEquals;

import com.melnevo.index.repository.ConnectorProjectTestUtils;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import java.io.File;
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
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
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
		String[] commits = createChange(projectDirectory);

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
		assertEquals(Set.of("master:" + commits[0], change + commits[1] + "<master:" + commits[0],
				change + commits[2] + "<" + change + commits[1]), describeNodes(tree));
		connection.close();
	}

	/**
	 * A project with a Gerrit connector (behind the licence check, which registers the connector) reads the Gerrit
	 * project named in its options below the account's URL: its change retriever trigger fills the commit tree with the
	 * master commit and the review branch.
	 */
	@Test
	public void testChangeRetrieverOfCreatedProject() throws Exception {
		File projectDirectory = new File(folder.newFolder("gerrit"), "project");
		String[] commits = createChange(projectDirectory);
		IStorageSystemProvider storage = ConnectorProjectTestUtils.createStorage();
		ConnectorProjectTestUtils.storeAccountAndWorkingDirectory(storage, "gerrit",
				projectDirectory.getParentFile().getPath(), folder.newFolder("work").getPath());
		// the validation asks the Gerrit server (REST) for the project
		ConnectorProjectTestUtils.createProject(storage, GerritRepositoryConnectorDescriptor.class,
				"{\"name\": \"Gerrit project\", \"id\": \"gerrit\", "
						+ "\"connectors\": [{\"type\": \"Gerrit\", \"options\": {\"Account\": \"gerrit\", \"Project Name\": "
						+ "\"project\", \"Included file names\": \"**.java\", \"Repository identifier\": \"review\"}}]}",
				false);

		Set<String> nodes = ConnectorProjectTestUtils.retrieveChanges(storage, "gerrit", GerritChangeRetriever.class,
				"review");
		String change = GerritRepositoryConnection.GERRIT_BRANCH_PREFIX + "7:";
		assertEquals(Set.of("master:" + commits[0], change + commits[1], change + commits[2]), nodes);
	}

	/**
	 * Creates the repository with a master commit and two patch sets of change 7 on top of it (refs
	 * refs/changes/07/7/1 and 2); returns the names of the three commits.
	 */
	private static String[] createChange(File projectDirectory) throws Exception {
		Git git = Git.init().setDirectory(projectDirectory).call();
		RevCommit base = commit(git, "A.java", "a1", "base");
		RevCommit patchSet1 = commit(git, "A.java", "a2", "change\n\nChange-Id: I0123456789abcdef");
		git.reset().setMode(ResetType.HARD).setRef(base.name()).call();
		RevCommit patchSet2 = commit(git, "A.java", "a3", "change amended\n\nChange-Id: I0123456789abcdef");
		git.reset().setMode(ResetType.HARD).setRef(base.name()).call();
		createRef(git, "refs/changes/07/7/1", patchSet1);
		createRef(git, "refs/changes/07/7/2", patchSet2);
		git.close();
		return new String[] { base.name(), patchSet1.name(), patchSet2.name() };
	}

	/** Points the ref at the commit. */
	private static void createRef(Git git, String name, RevCommit commit) throws Exception {
		RefUpdate update = git.getRepository().updateRef(name);
		update.setNewObjectId(commit);
		update.update();
	}
}
