package com.melnevo.index.repository.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;

import com.melnevo.index.repository.ConnectorProjectTestUtils;

/**
 * Creates a project with a Git connector (behind the licence check, which registers the connector) and runs its change
 * retriever trigger: the connector gets the account and path from the trigger and fills the commit tree of the
 * repository identifier that the stored configuration names.
 */
public class GitProjectChangeRetrievalTest {

	/** Holds the repository and the working directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The change retriever of a created Git project reads the commits of the repository; the report mapping of the
	 * connector is read in the form that its description gives.
	 */
	@Test
	public void testChangeRetrieverOfCreatedProject() throws Exception {
		File repositoryDirectory = new File(folder.newFolder("repositories"), "project");
		Set<String> commits = new HashSet<>();
		try (Git git = Git.init().setDirectory(repositoryDirectory).call()) {
			for (String content : new String[] { "a1", "a2" }) {
				commits.add("master:" + ConnectorProjectTestUtils.commit(git, "A.java", content, content).name());
			}
		}
		IStorageSystemProvider storage = ConnectorProjectTestUtils.createStorage();
		ConnectorProjectTestUtils.storeAccountAndWorkingDirectory(storage, "local",
				repositoryDirectory.getParentFile().getPath(), folder.newFolder("work").getPath());
		ConnectorProjectTestUtils.createProject(storage, GitRepositoryConnectorDescriptor.class,
				"{\"name\": \"Git project\", \"id\": \"git\", "
						+ "\"connectors\": [{\"type\": \"Git\", \"options\": {\"Account\": \"local\", \"Path suffix\": "
						+ "\"project\", \"Included file names\": \"**.java\", "
						+ "\"Analysis report mapping\": \"**/issues.csv -> ISSUE_CSV\"}}]}",
				true);
		// the report mapping in the form that its description gives links the commits to the issues of the CSV
		assertTrue(new SchemaAwareStorageSystem(storage.openStorageSystem("git")).openProjectIndex(TriggerIndex.class,
				null).getAllEntries().extractFirstList().stream()
				.anyMatch(name -> name.startsWith(RepositoryCommitIssueMappingSynchronizer.class.getSimpleName())));

		// the readers of the stored configuration (e.g. the pull request annotation) find the repository by the
		// identifier that the connector uses, also where the configuration gives none
		String identifier = ProjectConfigurationUtils.getProjectConfiguration("git", storage).getConnectors().get(0)
				.getIdentifier();
		Set<String> nodes = ConnectorProjectTestUtils.retrieveChanges(storage, "git", GitChangeRetriever.class,
				identifier);
		assertEquals(commits, nodes);
	}
}
