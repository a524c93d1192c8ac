/*
 * Checks that importing a backup of storage version 47 turns an old external analysis result into
 * the list of typed results of version 48. The test writes one old result into a source instance's
 * index under a branch commit and writes a version-47 backup of that source. It then imports the
 * backup into a second instance with the same indexes and reads the result back at the same
 * commit.
 */
package com.melnevo.index.migration.v48_external_analysis_result;

import static org.junit.Assert.assertEquals;

import com.melnevo.core.migration.MigrationUtils;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalUploadIntegrationTest;
import com.melnevo.index.migration.StorageMigrationBackupImportTest;

import java.util.Set;

import org.junit.Test;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLibraryTypes;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.string.StringUtils;

/** Migrates external analysis results of storage version 47 to the lists of results of version 48. */
public class MigrateV48ExternalAnalysisResultTest {

	/**
	 * The filled field of an old result becomes a result of its type, in the same commit, when a backup of version
	 * 47 is merged into an existing project.
	 */
	@Test
	public void testFieldsBecomeResultsOnMerge() throws Exception {
		// Called before createInstance builds either instance.
		StorageMigrationBackupImportTest.startBundles();
		UnmigratedV48ExternalAnalysisResult oldResult = new UnmigratedV48ExternalAnalysisResult();
		// Only the library types field is set, so a single result of that type is expected after
		// migration.
		oldResult.libraryTypes = Set.of("java.util.List");
		IStorageSystemProvider source = StorageMigrationBackupImportTest.createInstance();
		ExternalUploadIntegrationTest.addExternalUploadIndexes(source, "p");
		// The same commit name is used for writing and for reading, so the read sees the migrated
		// value in that commit.
		byte[] commit = BranchedStoreUtils.createCommitName("##ext-main-branch##", 1000);
		IStore oldStore = source.openStorageSystem("p").openStore(ExternalAnalysisResultIndex.INDEX_NAME);
		// Keyed by the file path and written compressed, with the class name in the bytes renamed
		// to the version-47 name so the backup holds what that version stored.
		new BranchCommitInsertingStore(new CompressingStore(oldStore), commit, null).put(
				StringUtils.stringToBytes("src/A.java"),
				MigrationUtils.renameClasses(StorageUtils.serialize(oldResult),
						new String[] { UnmigratedV48ExternalAnalysisResult.class.getName() },
						new String[] { "com.melnevo.index.external.ExternalAnalysisResult" }));

		IStorageSystemProvider target = StorageMigrationBackupImportTest.createInstance();
		ExternalUploadIntegrationTest.addExternalUploadIndexes(target, "p");
		// Marking the backup as version 47 is what makes the import migrate it; the target already
		// has the external upload indexes of "p".
		StorageMigrationBackupImportTest.importBackup(
				StorageMigrationBackupImportTest.writeBackup(source, EStorageSystemVersion.STORAGE_SYSTEM_V47), target);

		IStore results = new BranchCommitReadingStore(new CompressingStore(
				target.openStorageSystem("p").openStore(ExternalAnalysisResultIndex.INDEX_NAME)), commit);
		ExternalAnalysisResults migrated = (ExternalAnalysisResults) StorageUtils
				.deserialize(results.get(StringUtils.stringToBytes("src/A.java")));
		// The old field's set becomes the data of the first library-types result.
		assertEquals(Set.of("java.util.List"),
				migrated.getByType(ExternalAnalysisResultLibraryTypes.class).get(0).getData());
	}
}
