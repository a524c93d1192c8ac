/*
 * Checks that importing a backup marked as written by an older storage version runs the migrations
 * that the started bundles register. The bundles start once before all tests. Each test builds a
 * source storage with project "p" and puts data into it in an old format. It then writes a backup
 * whose version entry names the older version, imports that backup into a fresh instance, and
 * reads the data back in its migrated form. The static helpers createInstance, writeBackup and
 * importBackup form this pipeline, in that order.
 */
package com.melnevo.index.migration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melnevo.core.migration.MigrationUtils;
import com.melnevo.index.BundleContext;
import com.melnevo.index.backup.BackupReader;
import com.melnevo.index.backup.BackupReadingParameters;
import com.melnevo.index.backup.BackupWriter;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42FindingBlacklistInfo;
import com.melnevo.index.option.ProjectOptionIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.SimpleLogger;
import org.solmerio.lib.commons.string.StringUtils;

/** A backup of an older storage version is migrated, while it is read, by the migrations the bundles register. */
public class StorageMigrationBackupImportTest {

	/** Starts the engine index, core and index bundles, which register their indexes and migrations. */
	@BeforeClass
	public static void startBundles() throws Exception {
		// Each bundle gets the directory that holds its BundleContext class file, which is
		// resolved from the class resource URI and then taken one level up.
		File engineClasses = new File(org.solmerio.engine.index.BundleContext.class.getResource("BundleContext.class")
				.toURI()).getParentFile();
		new org.solmerio.engine.index.BundleContext(new BundleInfo("org.solmerio.engine.index", engineClasses));
		File coreClasses = new File(com.melnevo.core.BundleContext.class.getResource("BundleContext.class").toURI())
				.getParentFile();
		new com.melnevo.core.BundleContext(new BundleInfo("com.melnevo.core", coreClasses));
		File indexClasses = new File(BundleContext.class.getResource("BundleContext.class").toURI()).getParentFile();
		new BundleContext(new BundleInfo("com.melnevo.index", indexClasses));
	}

	/** Creates a storage with the project "p". */
	public static IStorageSystemProvider createInstance() throws Exception {
		IStorageSystemProvider storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(null));
		// The result is discarded; the call runs only for its effect on the provider, so the
		// global storage is opened before the project is created.
		IndexUtils.getGlobalStorageSystemFromProvider(storage);
		ProjectConfiguration configuration = new ProjectConfiguration("Project", "p", null);
		// The embedded profile has Java as its only language and no analysis tools.
		configuration.setEmbeddedProfile(
				new AnalysisProfile("profile", EnumSet.of(ELanguage.JAVA), EnumSet.noneOf(EAnalysisTool.class)));
		new ProjectCreator(storage, new SpecificationLoader(), Optional.empty(),
				EInitializationReason.PROJECT_CREATION).createProject(configuration);
		return storage;
	}

	/** Returns the backup of the storage, marked as written by the given storage version. */
	public static byte[] writeBackup(IStorageSystemProvider storage, EStorageSystemVersion version) throws Exception {
		// The full backup is first written into memory so that its zip can be copied entry by
		// entry.
		ByteArrayOutputStream backup = new ByteArrayOutputStream();
		BackupWriter.writeFullBackupZip(storage, backup, new LocalLockProvider());
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		// Every entry is copied into a new zip, and only the version entry gets new content: the
		// name of the given version, e.g. "STORAGE_SYSTEM_V48". The reader then treats the backup
		// as written by that version.
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(backup.toByteArray()));
				ZipOutputStream out = new ZipOutputStream(result)) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				// The new entry takes only the name, so the output stream records the size and
				// checksum of the content actually written, which differs from the old content for
				// the version entry.
				out.putNextEntry(new ZipEntry(entry.getName()));
				if (entry.getName().equals(BackupWriter.MELNEVO_VERSION_ENTRY_NAME)) {
					out.write(StringUtils.stringToBytes(version.name()));
				} else {
					// transferTo reads only up to the end of the current entry, so the loop then
					// moves on to the next one.
					in.transferTo(out);
				}
			}
		}
		return result.toByteArray();
	}

	/** Imports the backup (with its global data) into the storage. */
	public static void importBackup(byte[] backup, IStorageSystemProvider target) throws Exception {
		// The temporary directory serves as the reader's working path and is deleted in finally,
		// even when the import throws.
		File tempDirectory = Files.createTempDirectory("backup").toFile();
		try {
			// Projects are not created because createInstance already made "p" in the target;
			// global data is imported because the account test reads migrated server options from
			// the global storage.
			BackupReader.importBackupData(new BufferedInputStream(new ByteArrayInputStream(backup)),
					new BackupReadingParameters(target, new SpecificationLoader(), tempDirectory.getPath(),
							new SimpleLogger()).setCreateProjects(false).setImportGlobalData(true));
		} finally {
			FileSystemUtils.deleteRecursively(tempDirectory);
		}
	}

	/** A project option stored under the project's name (version 48) is read back under the project category. */
	@Test
	public void testProjectOptionsOfVersion48AreMigrated() throws Exception {
		IStorageSystemProvider source = createInstance();
		byte[] value = { 1, 2, 3 };
		// The raw option key is prefixed with the project's name "p", which is the form version 48
		// stored.
		source.openStorageSystem("p").openStore(ProjectOptionIndex.INDEX_NAME)
				.put(StringUtils.stringToBytes("p:com.example.Option"), value);
		byte[] backup = writeBackup(source, EStorageSystemVersion.STORAGE_SYSTEM_V48);

		IStorageSystemProvider target = createInstance();
		importBackup(backup, target);

		IStore options = target.openStorageSystem("p").openStore(ProjectOptionIndex.INDEX_NAME);
		// After the migration the same bytes lie under the project option category prefix, and the
		// next line checks that the old key is gone.
		assertArrayEquals(value, options.get(StringUtils.stringToBytes(
				ProjectOptionIndex.PROJECT_OPTION_CATEGORY + ":com.example.Option")));
		assertNull(options.get(StringUtils.stringToBytes("p:com.example.Option")));
	}

	/**
	 * A blacklist of version 42 is imported into the store the blacklist was renamed to in version 43, as the
	 * blacklist commit that the batch migration of version 43 makes of it.
	 */
	@Test
	public void testBlacklistOfVersion42IsRenamedAndMigrated() throws Exception {
		IStorageSystemProvider source = createInstance();
		// The old entry goes into the raw store "finding-blacklist", the name the blacklist had
		// before version 43.
		source.openStorageSystem("p").openStore("finding-blacklist").put(StringUtils.stringToBytes("finding-1"),
				MigrationUtils.renameClasses(
						StorageUtils.serialize(new MigrateV42FindingBlacklistInfo("finding-1", 1000, "alice", "ok")),
						new String[] { MigrateV42FindingBlacklistInfo.class.getName() },
						new String[] { "org.solmerio.engine.service.shared.data.FindingBlacklistInfo" }));

		// the project has the blacklist staging index, as it has once a finding was blacklisted
		IStorageSystemProvider target = createInstance();
		IndexSchema schema = IndexSchema.load(target.openStorageSystem("p"));
		schema.addEntry(FindingBlacklistStagingIndex.INDEX_NAME, FindingBlacklistStagingIndex.class,
				EStorageOption.COMPRESSED, EStorageOption.BRANCHED, EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP);
		schema.save(target.openStorageSystem("p"));
		// Marking the backup as version 42 makes the import apply both the store rename and the
		// batch migration of version 43.
		importBackup(writeBackup(source, EStorageSystemVersion.STORAGE_SYSTEM_V42), target);

		// The commit is read from the staging store at main branch time 1000, the time of the
		// stored entry, as in the direct migration test.
		IStore commitStore = new BranchCommitReadingStore(
				new CompressingStore(target.openStorageSystem("p").openStore(FindingBlacklistStagingIndex.INDEX_NAME)),
				BranchedStoreUtils.createCommitName("##ext-main-branch##", 1000));
		FindingBlacklistCommit commit = (FindingBlacklistCommit) StorageUtils
				.deserialize(commitStore.get(StringUtils.stringToBytes("#-#commit#-#")));
		assertEquals("finding-1", CollectionUtils.getAny(commit.getBlacklistEvents()).getFindingId());
	}

	/** An account of version 46 (a server option) is read, once imported, from the external credentials index. */
	@Test
	public void testAccountOfVersion46IsReadAsExternalCredentials() throws Exception {
		IStorageSystemProvider source = createInstance();
		AccountCredentialsOption account = new AccountCredentialsOption();
		account.username = "ci";
		// The serialized option is written through a compressing store under the key of an account
		// option named "build".
		new ConvenientStore(new CompressingStore(IndexUtils.getGlobalStorageSystemFromProvider(source)
				.openStore("server-options"))).putWithString("server:account.credentials/build",
						StorageUtils.serialize(account));

		IStorageSystemProvider target = createInstance();
		importBackup(writeBackup(source, EStorageSystemVersion.STORAGE_SYSTEM_V46), target);

		// The credentials are looked up by "build", the part of the option key after the slash.
		ExternalCredentials credentials = IndexUtils.getGlobalStorageSystemFromProvider(target)
				.openGlobalIndex(ExternalCredentialsIndex.class, null).getExternalCredentials("build");
		assertEquals("ci", credentials.username);
	}
}
