package com.melnevo.index.repository.git.gerrit;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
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
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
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
		IStorageSystemProvider storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(null));
		IndexUtils.getGlobalStorageSystemFromProvider(storage);
		ServerOptionIndex optionIndex = IndexUtils.getGlobalPartition(storage).openGlobalIndex(ServerOptionIndex.class,
				null);
		AccountCredentialsOption account = new AccountCredentialsOption();
		account.url = projectDirectory.getParentFile().getPath();
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY,
				AccountCredentialsOption.OPTION_NAME, "gerrit", account, optionIndex);
		MelnevoWorkingDirectoryOption workingDirectory = new MelnevoWorkingDirectoryOption();
		workingDirectory.workingDirectory = folder.newFolder("work").getPath();
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY,
				MelnevoWorkingDirectoryOption.OPTION_NAME, null, workingDirectory, optionIndex);
		ConfigRegistry.getInstance().addConnectorDescriptor(GerritRepositoryConnectorDescriptor.class);
		ProjectConfiguration configuration = new Gson().fromJson("{\"name\": \"Gerrit project\", \"id\": \"gerrit\", "
				+ "\"connectors\": [{\"type\": \"Gerrit\", \"options\": {\"Account\": \"gerrit\", \"Project Name\": "
				+ "\"project\", \"Included file names\": \"**.java\", \"Repository identifier\": \"review\"}}]}",
				ProjectConfiguration.class);
		configuration.setEmbeddedProfile(
				new AnalysisProfile("profile", EnumSet.of(ELanguage.JAVA), EnumSet.noneOf(EAnalysisTool.class)));
		// the validation asks the Gerrit server (REST) for the project
		new ProjectCreator(storage, new SpecificationLoader(), Optional.empty(), EInitializationReason.PROJECT_CREATION)
				.createProject(configuration, false, true);

		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(storage.openStorageSystem("gerrit"));
		BlockTrigger retriever = null;
		for (BlockTrigger trigger : new TriggerCompiler(project.getSchema(), new SpecificationLoader(),
				IndexSchema.load(storage.openStorageSystem(IndexUtils.GLOBAL_PARTITION)))
						.compile(project.openProjectIndex(TriggerIndex.class, null).getAllEntries())) {
			if (trigger.getName().startsWith(GerritChangeRetriever.class.getSimpleName())) {
				retriever = trigger;
			}
		}
		retriever.init(new JobDescriptor("gerrit", ETriggerType.BLOCK, retriever.getName(), null, false), storage,
				new SimpleLogger(), null, null, null, null, null);
		retriever.execute();

		Set<String> nodes = new HashSet<>();
		for (CommitTreeNode node : project.openProjectIndex(CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository("review"), null).loadTree().getAllNodes()) {
			nodes.add(node.getRevision().getBranchName() + ":" + node.getRevision().getRevision());
		}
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
