package com.melnevo.index.repository;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.lib.commons.logging.SimpleLogger;

import com.google.gson.Gson;
import com.melnevo.index.LocalHttpServer;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The set-up of the tests of repository connectors: commits in a Git
 * repository, a project created as the server creates it (a storage, the
 * server options of the account, the project of a connector configuration),
 * the connector's change retriever run as the scheduler runs it, the commit
 * tree described, commits inserted into a commit index.
 */
public class ConnectorProjectTestUtils {

	/** Returns a new in-memory storage with its global partition. */
	public static IStorageSystemProvider createStorage() throws Exception {
		IStorageSystemProvider storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(null));
		IndexUtils.getGlobalStorageSystemFromProvider(storage);
		return storage;
	}

	/**
	 * Stores an account with the URL (no credentials) under the identifier and
	 * the working directory in the global partition of the storage.
	 */
	public static void storeAccountAndWorkingDirectory(IStorageSystemProvider storage, String identifier, String url,
			String workingDirectory) throws Exception {
		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(storage);
		ServerOptionIndex optionIndex = globalPartition.openGlobalIndex(ServerOptionIndex.class, null);
		LocalHttpServer.storeAccount(IndexUtils.openExternalCredentialsIndex(globalPartition), identifier, url, "", "");
		MelnevoWorkingDirectoryOption option = new MelnevoWorkingDirectoryOption();
		option.workingDirectory = workingDirectory;
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY,
				MelnevoWorkingDirectoryOption.OPTION_NAME, null, option, optionIndex);
	}

	/**
	 * Registers the connector and creates the project of the configuration
	 * (JSON) with a Java profile without tools, validating its connectors if
	 * asked.
	 */
	public static void createProject(IStorageSystemProvider storage,
			Class<? extends ConnectorDescriptorBase> descriptor, String configuration, boolean validate)
			throws Exception {
		ConfigRegistry.getInstance().addConnectorDescriptor(descriptor);
		ProjectConfiguration projectConfiguration = new Gson().fromJson(configuration, ProjectConfiguration.class);
		projectConfiguration.setEmbeddedProfile(
				new AnalysisProfile("profile", EnumSet.of(ELanguage.JAVA), EnumSet.noneOf(EAnalysisTool.class)));
		new ProjectCreator(storage, new SpecificationLoader(), Optional.empty(), EInitializationReason.PROJECT_CREATION)
				.createProject(projectConfiguration, validate, true);
	}

	/**
	 * Runs the block trigger of the project that the class names (the change
	 * retriever of its connector) as the scheduler runs it, and returns the
	 * revisions ({@code branch:revision}) of the repository's commit tree.
	 */
	public static Set<String> retrieveChanges(IStorageSystemProvider storage, String projectId, Class<?> retrieverClass,
			String repository) throws Exception {
		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(storage.openStorageSystem(projectId));
		BlockTrigger retriever = null;
		for (BlockTrigger trigger : new TriggerCompiler(project.getSchema(), new SpecificationLoader(),
				IndexSchema.load(storage.openStorageSystem(IndexUtils.GLOBAL_PARTITION)))
						.compile(project.openProjectIndex(TriggerIndex.class, null).getAllEntries())) {
			if (trigger.getName().startsWith(retrieverClass.getSimpleName())) {
				retriever = trigger;
			}
		}
		retriever.init(new JobDescriptor(projectId, ETriggerType.BLOCK, retriever.getName(), null, false), storage,
				new SimpleLogger(), null, null, null, null, null);
		retriever.execute();

		Set<String> nodes = new HashSet<>();
		for (CommitTreeNode node : project.openProjectIndex(CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository(repository), null).loadTree().getAllNodes()) {
			nodes.add(describe(node.getRevision()));
		}
		return nodes;
	}

	/** Returns the nodes of the tree as branch:revision, followed by "<" and the parents. */
	public static Set<String> describeNodes(CommitTree tree) throws Exception {
		Set<String> result = new HashSet<>();
		for (CommitTreeNode node : tree.getAllNodes()) {
			StringBuilder description = new StringBuilder(describe(node.getRevision()));
			for (CommitTreeRevision parent : node.getParentRevisions()) {
				description.append("<").append(describe(parent));
			}
			result.add(description.toString());
		}
		return result;
	}

	/** Returns branch:revision. */
	public static String describe(CommitTreeRevision revision) {
		return revision.getBranchName() + ":" + revision.getRevision();
	}

	/** Writes the file in the work tree of the repository and commits all files. */
	public static RevCommit commit(Git git, String path, String content, String message) throws Exception {
		Files.write(new File(git.getRepository().getWorkTree(), path).toPath(), content.getBytes(StandardCharsets.UTF_8));
		git.add().addFilepattern(".").call();
		// commits apart in time, as the commit tree orders commits by their timestamps
		Thread.sleep(1100);
		return git.commit().setMessage(message).setAuthor("tester", "tester@example.org").call();
	}

	/** Inserts a commit with the given parents into the index and returns it. */
	public static CommitDescriptor insertCommit(CommitDescriptorIndex index, String branch, long timestamp,
			CommitDescriptor... parents) throws Exception {
		CommitDescriptor commit = new CommitDescriptor(branch, timestamp);
		index.insertCommit(new ParentedCommitDescriptor(commit, List.of(parents)));
		return commit;
	}
}
