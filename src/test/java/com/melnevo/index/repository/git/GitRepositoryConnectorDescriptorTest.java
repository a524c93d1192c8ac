package com.melnevo.index.repository.git;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;

import com.melnevo.index.LocalHttpServer;

/**
 * Tests the validation of a Git connector on a local repository: the repository is found through the account's URL
 * and the path suffix, and the default branch must exist there.
 */
public class GitRepositoryConnectorDescriptorTest {

	/** Holds the repository. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A connector on the existing default branch validates, one on a missing branch does not. */
	@Test
	public void testValidationOfLocalRepository() throws Exception {
		File repositoryDirectory = new File(folder.newFolder("repositories"), "project");
		try (Git git = Git.init().setDirectory(repositoryDirectory).call()) {
			Files.write(new File(repositoryDirectory, "A.java").toPath(), "a".getBytes(StandardCharsets.UTF_8));
			git.add().addFilepattern(".").call();
			git.commit().setMessage("first").setAuthor("tester", "tester@example.org").call();
		}
		IStorageSystemProvider storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(null));
		IndexUtils.getGlobalStorageSystemFromProvider(storage);
		SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(storage);
		LocalHttpServer.storeAccount(IndexUtils.openExternalCredentialsIndex(globalStorageSystem), "local",
				repositoryDirectory.getParentFile().getPath(), "", "");

		createDescriptor(globalStorageSystem, "master").validate();
		assertValidationFails(createDescriptor(globalStorageSystem, "main"),
				"The branch 'main' does not exist");
	}

	/**
	 * Creates and initializes a descriptor for the repository "project" below the account's URL, setting its options
	 * as a project configuration does.
	 */
	private static GitRepositoryConnectorDescriptor createDescriptor(SchemaAwareStorageSystem globalStorageSystem,
			String defaultBranchName) throws Exception {
		GitRepositoryConnectorDescriptor descriptor = new GitRepositoryConnectorDescriptor();
		descriptor.getOptionByName("Account").setValue("local");
		descriptor.getOptionByName("Path suffix").setValue("project");
		descriptor.getOptionByName("Default branch name").setValue(defaultBranchName);
		descriptor.getOptionByName("Included file names").setValue("**.java");
		descriptor.init(new ConfigurationInitializationContext(globalStorageSystem));
		return descriptor;
	}

	/** Asserts that the validation fails with a message containing the given text. */
	private static void assertValidationFails(GitRepositoryConnectorDescriptor descriptor, String expectedMessagePart) {
		try {
			descriptor.validate();
			fail("Expected the validation to fail");
		} catch (ConnectorValidationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(expectedMessagePart));
		}
	}
}
