/*
 * Builds an external-upload store whose commits do not chain, and runs the repairer's main on a
 * backup zip of it. createStorage gives project "p" a saved index schema and the external upload
 * indexes. Two such storages each take one upload, at 1000 and 2000, and the result store of the
 * second is copied into the first. That store is exported as the only entry of a zip and repaired
 * into a sibling file. The repaired file is then imported into a fresh storage and its commit list
 * is compared.
 */
package com.melnevo.index.backup;

import static org.junit.Assert.assertEquals;

import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalUploadIntegrationTest;
import com.melnevo.index.utils.ExternalUploadUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Repairs the external uploads of a project backup whose commits do not follow each other. */
public class InconsistentExternalUploadStoreRepairerTest {

	/** Creates a storage with project "p" holding the external upload indexes. */
	private static IStorageSystemProvider createStorage() throws Exception {
		IStorageSystemProvider storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(null));
		IndexUtils.getGlobalStorageSystemFromProvider(storage);
		// The index schema is saved straight into partition "p" rather than created through
		// ProjectCreator.
		new IndexSchema().save(storage.openStorageSystem("p"));
		ExternalUploadIntegrationTest.addExternalUploadIndexes(storage, "p");
		return storage;
	}

	/** Returns the raw store of the external analysis results of project "p". */
	private static IStore openResultStore(IStorageSystemProvider storage) throws Exception {
		return storage.openStorageSystem("p").openStore(ExternalAnalysisResultIndex.INDEX_NAME);
	}

	/** Two uploads made apart from each other are chained in the repaired backup. */
	@Test
	public void testUploadsAreChained() throws Exception {
		IStorageSystemProvider broken = createStorage();
		ExternalUploadIntegrationTest.uploadAndIntegrate(broken, "p", 1000, ETestExecutionResult.PASSED);
		IStorageSystemProvider other = createStorage();
		ExternalUploadIntegrationTest.uploadAndIntegrate(other, "p", 2000, ETestExecutionResult.FAILURE);
		// After the copy, broken's store holds both uploads, whose commits were made apart from
		// each other and do not build on each other.
		StorageUtils.copyStore(openResultStore(other), openResultStore(broken));

		File directory = Files.createTempDirectory("repair").toFile();
		try {
			File backup = new File(directory, "backup.zip");
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backup))) {
				zip.putNextEntry(new ZipEntry("p/" + ExternalAnalysisResultIndex.INDEX_NAME));
				// The store is written into the entry just opened; closing the zip stream at the
				// end of the block finishes the file.
				StorageUtils.exportStore(openResultStore(broken), new DataOutputStream(zip));
			}
			// The arguments are the branch and the backup path. The repaired backup is read below
			// from the same folder, under the backup's name with ".repaired.zip" appended.
			InconsistentExternalUploadStoreRepairer.main(new String[] { "master", backup.getPath() });

			IStorageSystemProvider repaired = createStorage();
			try (ZipInputStream zip = new ZipInputStream(
					new FileInputStream(new File(directory, "backup.zip.repaired.zip")))) {
				// Only the first entry is read, the one written above.
				zip.getNextEntry();
				StorageUtils.importStore(openResultStore(repaired), new DataInputStream(zip));
			}
			// Each commit is listed with its parents. Here 2000 has the uploads branch at 1000 as
			// its parent, so the two uploads now form one chain.
			assertEquals("[1000<-[], 2000<-[" + ExternalUploadUtils.DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS + ":1000]]",
					ExternalUploadIntegrationTest.listUploadCommits(IndexUtils.openProjectStorageSystem(repaired, "p")));
		} finally {
			// The folder holds the backup and the repaired zip and is deleted even when an
			// assertion fails.
			FileSystemUtils.deleteRecursively(directory);
		}
	}
}
