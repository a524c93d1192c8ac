package com.melnevo.index.repository.git;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.SimpleLogger;

/**
 * Creates a project with a Git connector (behind the licence check, which registers the connector) and runs its change
 * retriever trigger: the connector gets the account and path from the trigger and fills the commit tree.
 */
public class GitProjectChangeRetrievalTest {

	/** Holds the repository and the working directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The change retriever of a created Git project reads the commits of the repository. */
	@Test
	public void testChangeRetrieverOfCreatedProject() throws Exception {
		File repositoryDirectory = new File(folder.newFolder("repositories"), "project");
		Set<String> commits = new HashSet<>();
		try (Git git = Git.init().setDirectory(repositoryDirectory).call()) {
			for (String content : new String[] { "a1", "a2" }) {
				Files.write(new File(repositoryDirectory, "A.java").toPath(), content.getBytes(StandardCharsets.UTF_8));
				git.add().addFilepattern(".").call();
				RevCommit commit = git.commit().setMessage(content).setAuthor("tester", "tester@example.org").call();
				commits.add("master:" + commit.name());
				Thread.sleep(1100);
			}
		}
		IStorageSystemProvider storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(null));
		IndexUtils.getGlobalStorageSystemFromProvider(storage);
		ServerOptionIndex optionIndex = IndexUtils.getGlobalPartition(storage).openGlobalIndex(ServerOptionIndex.class,
				null);
		AccountCredentialsOption account = new AccountCredentialsOption();
		account.url = repositoryDirectory.getParentFile().getPath();
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY,
				AccountCredentialsOption.OPTION_NAME, "local", account, optionIndex);
		MelnevoWorkingDirectoryOption workingDirectory = new MelnevoWorkingDirectoryOption();
		workingDirectory.workingDirectory = folder.newFolder("work").getPath();
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY,
				MelnevoWorkingDirectoryOption.OPTION_NAME, null, workingDirectory, optionIndex);

		ConfigRegistry.getInstance().addConnectorDescriptor(GitRepositoryConnectorDescriptor.class);
		ProjectConfiguration configuration = new Gson().fromJson("{\"name\": \"Git project\", \"id\": \"git\", "
				+ "\"connectors\": [{\"type\": \"Git\", \"options\": {\"Account\": \"local\", \"Path suffix\": "
				+ "\"project\", \"Included file names\": \"**.java\", \"Repository identifier\": \"repo\"}}]}",
				ProjectConfiguration.class);
		configuration.setEmbeddedProfile(
				new AnalysisProfile("profile", EnumSet.of(ELanguage.JAVA), EnumSet.noneOf(EAnalysisTool.class)));
		new ProjectCreator(storage, new SpecificationLoader(), Optional.empty(), EInitializationReason.PROJECT_CREATION)
				.createProject(configuration);

		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(storage.openStorageSystem("git"));
		PairList<String, String> triggers = project.openProjectIndex(TriggerIndex.class, null).getAllEntries();
		BlockTrigger retriever = null;
		for (BlockTrigger trigger : new TriggerCompiler(project.getSchema(), new SpecificationLoader(),
				IndexSchema.load(storage.openStorageSystem(IndexUtils.GLOBAL_PARTITION))).compile(triggers)) {
			if (trigger.getName().startsWith(GitChangeRetriever.class.getSimpleName())) {
				retriever = trigger;
			}
		}
		retriever.init(new JobDescriptor("git", ETriggerType.BLOCK, retriever.getName(),
				null, false), storage, new SimpleLogger(), null, null, null, null,
				null);
		retriever.execute();

		Set<String> nodes = new HashSet<>();
		for (CommitTreeNode node : project.openProjectIndex(CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository("repo"), null).loadTree().getAllNodes()) {
			nodes.add(node.getRevision().getBranchName() + ":" + node.getRevision().getRevision());
		}
		assertEquals(commits, nodes);
	}
}
