/*
 * Builds a project store holding three integrated uploads at timestamps 1000, 2000 and 3000,
 * exports its external analysis result index into a backup zip next to a one-byte version entry,
 * and runs the minimizer on it with start 2000. The output zip is then imported into a fresh store
 * and checked for the entry order and the remaining upload chain. The temporary directory holding
 * both zips is deleted in the finally block whether the assertions pass or not.
 */
package com.melnevo.index.external.tools;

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
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Minimizes the external analysis results of a backup to the uploads of a time range. */
public class ExternalAnalysisResultsBackupMinimizerTest {

	/** Only the uploads from the start timestamp on are kept, the first of them without parent; other entries stay. */
	@Test
	public void testUploadsBeforeStartAreDropped() throws Exception {
		IStorageSystemProvider storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(null));
		IndexUtils.getGlobalStorageSystemFromProvider(storage);
		new IndexSchema().save(storage.openStorageSystem("p"));
		ExternalUploadIntegrationTest.addExternalUploadIndexes(storage, "p");
		// The loop runs for 1000, 2000 and 3000, so three uploads exist, each integrated with a
		// passed test result.
		for (long timestamp = 1000; timestamp <= 3000; timestamp += 1000) {
			ExternalUploadIntegrationTest.uploadAndIntegrate(storage, "p", timestamp, ETestExecutionResult.PASSED);
		}

		File directory = Files.createTempDirectory("minimizer").toFile();
		try {
			File backup = new File(directory, "backup.zip");
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backup))) {
				// The entry name joins the project id with the index name; the assertion on the
				// output expects this same name as its first entry.
				zip.putNextEntry(new ZipEntry("p/" + ExternalAnalysisResultIndex.INDEX_NAME));
				StorageUtils.exportStore(storage.openStorageSystem("p").openStore(ExternalAnalysisResultIndex.INDEX_NAME),
						new DataOutputStream(zip));
				// A second entry unrelated to the index; the test expects it to survive
				// minimization, checked by name only.
				zip.putNextEntry(new ZipEntry("Melnevo-Version"));
				zip.write(1);
			}

			ExternalAnalysisResultsBackupMinimizer minimizer = new ExternalAnalysisResultsBackupMinimizer();
			minimizer.setInputFile(backup.getPath());
			minimizer.setOutputFile(new File(directory, "small.zip").getPath());
			// With start 2000 the upload at 1000 is dropped, the one at 2000 is kept and loses its
			// parent, and 3000 keeps 2000 as parent.
			minimizer.setStartTimestamp(2000);
			minimizer.doRun();

			// A fresh store gets the schema and the upload indexes first, so the import has a
			// target store and the commit listing can read it.
			IStorageSystemProvider minimized = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(null));
			new IndexSchema().save(minimized.openStorageSystem("p"));
			ExternalUploadIntegrationTest.addExternalUploadIndexes(minimized, "p");
			try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(directory, "small.zip")))) {
				assertEquals("p/" + ExternalAnalysisResultIndex.INDEX_NAME, zip.getNextEntry().getName());
				StorageUtils.importStore(
						minimized.openStorageSystem("p").openStore(ExternalAnalysisResultIndex.INDEX_NAME),
						new DataInputStream(zip));
				assertEquals("Melnevo-Version", zip.getNextEntry().getName());
			}
			SchemaAwareStorageSystem project = IndexUtils.openProjectStorageSystem(minimized, "p");
			// "2000<-[]" is the kept first upload without parent; "3000<-[branch:2000]" is the
			// later upload whose parent is 2000 on the default external upload branch.
			assertEquals("[2000<-[], 3000<-[" + ExternalUploadUtils.DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS + ":2000]]",
					ExternalUploadIntegrationTest.listUploadCommits(project));
		} finally {
			FileSystemUtils.deleteRecursively(directory);
		}
	}
}
