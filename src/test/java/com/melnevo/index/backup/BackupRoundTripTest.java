package com.melnevo.index.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melnevo.index.external.ExternalUploadIntegrationTest;
import com.melnevo.index.utils.ExternalUploadUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Optional;

import org.junit.Test;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.SimpleLogger;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Writes the backup of a project with external uploads and reads it back into an instance where the project exists,
 * so that the uploads of the backup are merged with those already there.
 */
public class BackupRoundTripTest {

	/** The project. */
	private static final String PROJECT = "p";

	/** The external uploads' branch. */
	private static final String UPLOADS = ExternalUploadUtils.DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS;

	/** Creates a storage with the project, whose uploads hold the given results at the given timestamps. */
	private static IStorageSystemProvider createInstance(long timestamp, ETestExecutionResult result)
			throws Exception {
		IStorageSystemProvider storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(null));
		IndexUtils.getGlobalStorageSystemFromProvider(storage);
		ProjectConfiguration configuration = new ProjectConfiguration("Project", PROJECT, null);
		configuration.setEmbeddedProfile(
				new AnalysisProfile("profile", EnumSet.of(ELanguage.JAVA), EnumSet.noneOf(EAnalysisTool.class)));
		new ProjectCreator(storage, new SpecificationLoader(), Optional.empty(),
				EInitializationReason.PROJECT_CREATION).createProject(configuration);
		ExternalUploadIntegrationTest.addExternalUploadIndexes(storage, PROJECT);
		if (result != null) {
			ExternalUploadIntegrationTest.uploadAndIntegrate(storage, PROJECT, timestamp, result);
		}
		return storage;
	}

	/** Writes the backup of the storage and imports it into the target, repairing the uploads if asked to. */
	private static void backupAndRestore(IStorageSystemProvider source, IStorageSystemProvider target,
			boolean repairExternalResults) throws Exception {
		ByteArrayOutputStream backup = new ByteArrayOutputStream();
		BackupWriter.writeFullBackupZip(source, backup, new LocalLockProvider());
		File tempDirectory = Files.createTempDirectory("backup").toFile();
		try {
			BackupReader.importBackupData(
					new BufferedInputStream(new ByteArrayInputStream(backup.toByteArray())),
					new BackupReadingParameters(target, new SpecificationLoader(), tempDirectory.getPath(),
							new SimpleLogger()).setCreateProjects(false)
									.setRepairExternalResults(repairExternalResults));
		} finally {
			FileSystemUtils.deleteRecursively(tempDirectory);
		}
	}

	/** The uploads of a backup read into the project without uploads are there as they were. */
	@Test
	public void testBackupIsReadBack() throws Exception {
		IStorageSystemProvider target = createInstance(0, null);
		backupAndRestore(createInstance(1000, ETestExecutionResult.PASSED), target, false);

		assertEquals(ETestExecutionResult.PASSED, ExternalUploadIntegrationTest.readResult(
				IndexUtils.openProjectStorageSystem(target, PROJECT), HistoryAccessOption.readHead(UPLOADS)));
	}

	/**
	 * Uploads of the backup that interleave with those of the project are refused, unless the import is asked to
	 * repair them: then the backup's upload is merged before the project's later one.
	 */
	@Test
	public void testInterleavingUploadsAreMerged() throws Exception {
		IStorageSystemProvider source = createInstance(1000, ETestExecutionResult.PASSED);
		IStorageSystemProvider target = createInstance(2000, ETestExecutionResult.FAILURE);
		try {
			backupAndRestore(source, target, false);
			fail("Inconsistent uploads were imported");
		} catch (StorageException e) {
			// expected
		}

		backupAndRestore(source, target, true);
		SchemaAwareStorageSystem project = IndexUtils
				.openProjectStorageSystem(target, PROJECT);
		assertEquals("[1000<-[], 2000<-[" + UPLOADS + ":1000]]",
				ExternalUploadIntegrationTest.listUploadCommits(project));
		assertEquals(ETestExecutionResult.FAILURE,
				ExternalUploadIntegrationTest.readResult(project, HistoryAccessOption.readHead(UPLOADS)));
		assertEquals(ETestExecutionResult.PASSED, ExternalUploadIntegrationTest.readResult(project,
				HistoryAccessOption.readTimestamp(UPLOADS, 1000)));
	}
}
