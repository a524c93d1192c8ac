package com.melnevo.index.backup;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;
import com.melnevo.index.configuration.tools.ExternalAnalysisFindingsConfiguration;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.SingleStorageSystemProvider;
import org.solmerio.engine.index.migration.StorageMigrationRegistry;
import org.solmerio.engine.index.migration.StorageMigrator;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.leveldb.LevelDBStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.transaction.TransactionHandler;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reads all data stored inside a ZIP archive created by {@link BackupWriter} and
 * imports it into the Melnevo service.
 *
 *
 * @see BackupWriter
 */
public class BackupReader {

	/** The suffix of ZIP entries describing a project's configuration. */
	private static final String PROJECT_CONFIG_SUFFIX = "/Project-Config";

	/** The import parameters. */
	private final BackupReadingParameters parameters;

	/** The storage system factory used (to perform migrations). */
	private StoreFactory storeFactory = null;

	/** The stream of the backup ZIP. */
	private InputStream zipFileInputStream = null;

	/** The backup ZIP file versions newer than the version of the imported file. */
	private List<EBackupZipFileVersion> backupFileVersions = null;

	/** The version of the storage system from which the import is performed. */
	private EStorageSystemVersion sourceVersion = null;

	/** The root storage system provider, decorated with the transaction handler. */
	private IStorageSystemProvider rootStorageSystemProvider = null;

	/**
	 * The migrator storage system provider which also performs migrations while
	 * forwarding the storage systems from the root storage system.
	 */
	private StorageMigrator.SchemaAwareMigratedStorageSystemProvider migratorStorageSystemProvider = null;

	/** The storage migrator. */
	private StorageMigrator storageMigrator = null;

	/** Constructor. */
	public BackupReader(BackupReadingParameters parameters) {
		this.parameters = parameters;
	}

	/**
	 * Static convenience method
	 *
	 * @see #importBackupData(InputStream)
	 */
	public static void importBackupData(InputStream inputStream, BackupReadingParameters parameters)
			throws IOException, ServiceException, TriggerCompilationException, ProjectConfigurationException,
			SolmeRioException {
		new BackupReader(parameters).importBackupData(inputStream);
	}

	/**
	 * Static convenience method
	 *
	 * @see #importBackupData(InputStream, BackupImportSummary)
	 */
	public static void importBackupData(InputStream inputStream, BackupReadingParameters parameters,
										BackupImportSummary backupImportSummary) throws IOException, ServiceException,
			TriggerCompilationException, ProjectConfigurationException, SolmeRioException {
		new BackupReader(parameters).importBackupData(inputStream, backupImportSummary);
	}

	/**
	 * Imports all data from the given input stream.
	 */
	public void importBackupData(InputStream inputStream) throws IOException, ServiceException,
			TriggerCompilationException, ProjectConfigurationException, SolmeRioException {
		importBackupData(inputStream, new BackupImportSummary(System.currentTimeMillis()));
	}

	/**
	 * Imports all data from the given input stream, logging info messages in the given
	 * summary object
	 */
	public void importBackupData(InputStream inputStream, BackupImportSummary backupImportSummary)
			throws IOException, ServiceException, TriggerCompilationException, ProjectConfigurationException,
			SolmeRioException {

		// Every import pass rewinds to the mark set in extractVersion and re-reads the archive
		// from the start, so the stream must support mark and reset. Only this public entry point
		// checks that.
		CCSMAssert.isTrue(inputStream.markSupported(), "May only use with stream that supports marking!");
		EBackupZipFileVersion filePathVersion = extractVersion(inputStream, backupImportSummary);

		File tmp = createTemporaryStorageDirectory(parameters);
		try {
			// The LevelDB system under the temporary directory only backs the store factory used
			// for migrations. It is closed before the directory is deleted, and the outer finally
			// deletes the directory even if closing fails.
			LevelDBStorageSystem tmpStorageSystem = new LevelDBStorageSystem(tmp, 100);
			storeFactory = new StoreFactory(tmpStorageSystem);
			try {
				performImport(inputStream, parameters, backupImportSummary, filePathVersion);
			} finally {
				tmpStorageSystem.close();
			}
		} finally {
			FileSystemUtils.deleteRecursively(tmp);
		}

		// invalidate cached project aliases
		ProjectIndex.invalidateAliasCache();
	}

	/** @see MigratedZipInputStream */
	private MigratedZipInputStream getMigratedInputStreamWithReset() throws IOException {
		zipFileInputStream.reset();
		return new MigratedZipInputStream(zipFileInputStream, backupFileVersions);
	}

	/**
	 * Performs the import
	 *
	 * @param inputStream             the input stream to import from
	 * @param parameters              the parameters covering additional information for the import
	 * @param backupImportSummary     the summary holding information about the import process
	 * @param filePathVersion         the version of the file paths contained in the zip file
	 */
	private void performImport(InputStream inputStream, BackupReadingParameters parameters,
							   BackupImportSummary backupImportSummary,
							   EBackupZipFileVersion filePathVersion) throws InternalServiceException, IOException,
			ServiceException, TriggerCompilationException, ProjectConfigurationException, SolmeRioException {
		TransactionHandler transactionHandler = new TransactionHandler(storeFactory);
		// This must run before the first getMigratedInputStreamWithReset call, because
		// MigratedZipInputStream takes this list of newer file versions.
		backupFileVersions = getNewerBackupFileVersions(filePathVersion);

		// The field is set before the first reset so all later passes share the stream and the
		// mark placed in extractVersion.
		zipFileInputStream = inputStream;
		sourceVersion = extractVersionEntry(getMigratedInputStreamWithReset());

		// Order matters. The transaction handler wraps the caller's provider, and the migrator
		// then wraps that result, so migrated writes also stay uncommitted until the commit call.
		rootStorageSystemProvider = transactionHandler.decorate(parameters.getStorageSystemProvider());
		storageMigrator = new StorageMigrator(sourceVersion, storeFactory, StorageMigrationRegistry.MELNEVO_INSTANCE);
		migratorStorageSystemProvider = storageMigrator.decorate(rootStorageSystemProvider);
		// The log reads the same archive version that the StorageMigrator constructor above
		// received as its source version.
		backupImportSummary.info("Backup storage system version: " + sourceVersion);

		if (parameters.isImportGlobalData()) {
			importGlobalData(backupImportSummary);
			// Batch migrations for the global storage systems are flushed before any project data
			// is imported.
			storageMigrator.flushBatchMigrationsForOpenStorageSystems();
		}

		importProjects(backupImportSummary);

		// Commit happens only once global data and every project have been imported. Any exception
		// before this line skips the commit, including an inconsistent external analysis store.
		transactionHandler.commit();

		// The worker index is opened from the caller's own provider, not the transaction-decorated
		// one. The reload command is therefore set only after the commit, so the scheduler sees
		// the imported data.
		WorkerIndex workerIndex = IndexUtils.getGlobalPartition(parameters.getStorageSystemProvider())
				.openGlobalIndex(WorkerIndex.class, null);
		workerIndex.getSchedulerCommandAccess().set(ESchedulerCommand.RELOAD);
	}

	/** Extracts the version of the contained file paths. */
	private static EBackupZipFileVersion extractVersion(InputStream inputStream, BackupImportSummary backupImportSummary)
			throws InternalServiceException, IOException {
		// The mark is placed before any byte is read and has the largest possible read limit, so
		// later resets can return to the archive start after a full pass. The memory this needs
		// depends on how the given stream buffers.
		inputStream.mark(Integer.MAX_VALUE);
		EBackupZipFileVersion filePathVersion = extractFilePathVersionEntry(new ZipInputStream(inputStream));
		backupImportSummary.info("Backup file version: " + filePathVersion);
		inputStream.reset();
		return filePathVersion;
	}

	/** Tries to create a temporary storage system. */
	private static File createTemporaryStorageDirectory(BackupReadingParameters parameters) throws IOException {
		File basePath = new File(parameters.getTempDataStorageDirectory());
		FileSystemUtils.ensureDirectoryExists(basePath);
		int counter = 0;
		// This picks the first name "__import<n>" that does not exist yet. For example, if
		// __import0 and __import1 exist, __import2 is used.
		File tmp = new File(basePath, "__import" + counter);
		while (tmp.exists()) {
			counter++;
			tmp = new File(basePath, "__import" + counter);
		}

		FileSystemUtils.ensureDirectoryExists(tmp);
		return tmp;
	}

	/**
	 * Returns all versions of {@link EBackupZipFileVersion} which are later than the given version.
	 *
	 * @param backupZipFileVersion from which version the newer versions should be returned
	 * @return a list of all EBackupZipFileVersion newer than the given version
	 */
	public List<EBackupZipFileVersion> getNewerBackupFileVersions(EBackupZipFileVersion backupZipFileVersion) {
		EBackupZipFileVersion[] versions = EBackupZipFileVersion.values();
		List<EBackupZipFileVersion> newerVersions = new ArrayList<>();

		// This relies on the enum declaration order being oldest to newest. The newest version
		// yields an empty list, and the oldest yields every later constant.
		int currentVersionIndex = backupZipFileVersion.ordinal() + 1;
		while (currentVersionIndex < versions.length) {
			newerVersions.add(versions[currentVersionIndex++]);
		}

		return newerVersions;
	}

	/** Imports all global data from the backup ZIP entries. */
	private void importGlobalData(BackupImportSummary backupImportSummary)
			throws IOException, ServiceException, SolmeRioException {

		// Each step resets the stream and makes a full pass over the archive. Custom findings and
		// metrics come first, then global stores, analysis profiles and threshold configurations.
		importCustomFindingsAndMetrics(getMigratedInputStreamWithReset());
		importGlobalBackupData(getMigratedInputStreamWithReset(),
				migratorStorageSystemProvider.openGlobalStorageSystem());
		importAnalysisProfiles(getMigratedInputStreamWithReset(), backupImportSummary);
		importThresholdConfigurations(getMigratedInputStreamWithReset());
	}

	/** Imports the custom external metric and finding configurations. */
	private void importCustomFindingsAndMetrics(MigratedZipInputStream zis)
			throws InternalServiceException, StorageException, SolmeRioException {
		try {
			ILogger logger = parameters.getLogger();
			// This index is opened from the root provider rather than the migrating one, so its
			// writes are not migrated but are still part of the transaction.
			SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
			ExternalFindingsGroupDescriptionIndex index = globalStorageSystem
					.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				String entryName = entry.getName();
				// First handle the case of the custom metric configuration
				if (entryName.equals("custom-external-metrics/metric-entries.json")) {
					importBackupFile(zis, CustomExternalMetricsConfiguration.getCustomExternalMetricsFile(), logger);
					continue;
				}
				// otherwise handle finding configuration

				importFindingsForAnalysisTools(index, zis, logger, entryName);
			}
		} catch (IOException e) {
			throw new InternalServiceException("Invalid backup ZIP format: " + e.getMessage(), e);
		}
	}

	/**
	 * Imports configuration related to findings for all
	 * {@link EAnalysisTool#CUSTOM_FINDINGS_TOOLS}
	 */
	private static void importFindingsForAnalysisTools(ExternalFindingsGroupDescriptionIndex index,
													   MigratedZipInputStream zis, ILogger logger, String entryName)
			throws IOException, StorageException, SolmeRioException {
		// Handle all other case (describing finding categories)

		for (EAnalysisTool tool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {

			boolean isDescription = entryName
					.equals(ExternalAnalysisFindingsConfiguration.getExternalFindingDescriptionsWorkspacePath(tool));
			boolean isGroup = entryName
					.equals(ExternalAnalysisFindingsConfiguration.getExternalFindingGroupsWorkspacePath(tool));

			// custom external findings include both, the finding descriptions and the
			// custom finding groups file
			if (tool == EAnalysisTool.CUSTOM && (isDescription || isGroup)) {
				writeCustomFindingsToIndex(index, new String(FileSystemUtils.readStreamBinary(zis)), isDescription,
						isGroup);

			} else if (isDescription) {
				importBackupFile(zis, ExternalAnalysisFindingsConfiguration.getExternalFindingDescriptionsFile(tool),
						logger);
			} else if (isGroup) {
				importBackupFile(zis, ExternalAnalysisFindingsConfiguration.getExternalGroupsFile(tool), logger);
			}
		}
	}

	/** Imports the content of a file in the backup into the appropriate location */
	private static void importBackupFile(MigratedZipInputStream zis, File fileToImportTo, ILogger logger)
			throws IOException {
		// An existing file is kept by renaming it with the current millis and ".bak" appended.
		// These file writes are outside the storage transaction.
		if (fileToImportTo.exists()) {
			logger.warn("File " + fileToImportTo.getAbsolutePath() + " already exists. Creating a backup under '"
					+ fileToImportTo.getAbsolutePath() + ".bak' before overwriting it.");
			FileSystemUtils.renameFileTo(fileToImportTo,
					new File(fileToImportTo.getAbsolutePath() + "." + System.currentTimeMillis() + ".bak"));
		}
		FileSystemUtils.writeFileBinary(fileToImportTo,
				FileSystemUtils.readStreamBinary(zis));
	}

	/** Writes information about extracted custom findings into the global index */
	private static void writeCustomFindingsToIndex(ExternalFindingsGroupDescriptionIndex index, String content,
												   boolean isDescription, boolean isGroup)
			throws SolmeRioException, StorageException, IOException {

		// Exactly one flag is expected to be true. If both are false, nothing is stored.
		if (isDescription) {
			List<ExternalFindingsDescription> descriptions = Arrays
					.asList(JsonUtils.deserializeFromJson(content, ExternalFindingsDescription[].class));
			index.storeDescriptions(descriptions);
		} else if (isGroup) {
			List<ExternalAnalysisGroup> groups = Arrays
					.asList(JsonUtils.deserializeFromJson(content, ExternalAnalysisGroup[].class));
			index.storeGroups(groups);
		}

	}

	/** Imports all Analysis Profiles */
	private void importAnalysisProfiles(MigratedZipInputStream zis, BackupImportSummary backupImportSummary)
			throws StorageException, IOException, ServiceException {

		SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		AnalysisProfileIndex analysisProfileIndex = new SchemaAwareStorageSystem(globalStorageSystem)
				.openGlobalIndex(AnalysisProfileIndex.class, null);

		importXmlConfigurationEntries(zis, "__analysis_profiles/",
				data -> importAnalysisProfile(globalStorageSystem, parameters.getSpecificationLoader(),
						backupImportSummary, analysisProfileIndex, data));
	}

	/** Imports one particular analysis profile */
	private static AnalysisProfile importAnalysisProfile(SchemaAwareStorageSystem globalStorageSystem,
														 SpecificationLoader specificationLoader, BackupImportSummary backupImportSummary,
														 AnalysisProfileIndex analysisProfileIndex, byte[] data)
			throws ServiceException, InternalServiceException {
		AnalysisProfile analysisProfile = AnalysisProfileUtils.createAnalysisProfile(data, analysisProfileIndex,
				specificationLoader, globalStorageSystem);
		// let's check the analysis groups for unconfigured checks
		try {
			ConfigurationTemplate template = ConfigRegistry.getInstance().createConfigurationTemplate(
					analysisProfile.getLanguages(), analysisProfile.getTools(), globalStorageSystem);
			AnalysisProfileUtils.synchronizeAnalysisGroups(template, analysisProfile, globalStorageSystem);
			for (AnalysisGroupDescriptor analysisGroupDescriptor : template.getAnalysisGroups()) {
				for (String check : analysisGroupDescriptor.getUnconfiguredChecks()) {
					backupImportSummary.logUnconfiguredCheck(analysisProfile.getName(), check);
				}
			}
		} catch (ProjectConfigurationException e) {
			throw new InternalServiceException(e);
		}
		return analysisProfile;
	}

	/** Imports all Threshold Configurations */
	private void importThresholdConfigurations(MigratedZipInputStream zis)
			throws StorageException, IOException, ServiceException {

		SchemaAwareStorageSystem globalStorageSystem = new SchemaAwareStorageSystem(
				IndexUtils.getGlobalPartition(rootStorageSystemProvider));
		MetricThresholdConfigurationIndex metricThresholdConfigurationIndex = globalStorageSystem
				.openGlobalIndex(MetricThresholdConfigurationIndex.class, null);

		SpecificationLoader specificationLoader = parameters.getSpecificationLoader();

		// All configurations are stored first and validated only afterwards, once every entry of
		// the folder is in the index. The first invalid one aborts the import.
		List<MetricThresholdConfiguration> configurationsToValidate = importXmlConfigurationEntries(zis,
				"__threshold_configurations/",
				data -> storeThresholdConfigurationWithoutValidation(specificationLoader,
						metricThresholdConfigurationIndex, data, globalStorageSystem));

		try {
			validateConfigurationsAfterImport(specificationLoader, metricThresholdConfigurationIndex,
					configurationsToValidate, globalStorageSystem);
		} catch (MetricThresholdConfigurationException e) {
			throw new InternalServiceException("Configuration is invalid: " + e.getMessage(), e);
		}
	}

	/** Creates and stores an individual threshold configuration (without validating it) */
	private static MetricThresholdConfiguration storeThresholdConfigurationWithoutValidation(
			SpecificationLoader specificationLoader,
			MetricThresholdConfigurationIndex metricThresholdConfigurationIndex, byte[] data,
			SchemaAwareStorageSystem globalStorageSystem) throws ServiceException {

		// The final false argument skips validation at creation time, which
		// validateConfigurationsAfterImport performs later.
		return MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(data,
				metricThresholdConfigurationIndex, specificationLoader, null, false, globalStorageSystem);
	}

	/**
	 * Performs the validation of Threshold Configurations after they have been imported and
	 * possibly migrated
	 */
	private static void validateConfigurationsAfterImport(SpecificationLoader specificationLoader,
														  MetricThresholdConfigurationIndex metricThresholdConfigurationIndex,
														  List<MetricThresholdConfiguration> configurationsToValidate,
														  SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, InternalServiceException, MetricThresholdConfigurationException {
		for (MetricThresholdConfiguration thresholdConfiguration : configurationsToValidate) {
			MetricThresholdConfigurationUtils.validateMetricThresholdConfiguration(thresholdConfiguration,
					specificationLoader, metricThresholdConfigurationIndex, globalStorageSystem);
		}
	}

	/**
	 * Provides common implementation for importing threshold configurations and analysis
	 * profiles, which use the same logic (namely, XML files within a specified folder
	 * name).
	 */
	private static <T> List<T> importXmlConfigurationEntries(MigratedZipInputStream zis, String folderPrefix,
															 CollectionUtils.FunctionWithException<byte[], T, ServiceException> storeEntryFunction)
			throws IOException, ServiceException {

		List<T> result = new ArrayList<>();

		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			String storeName = entry.getName();
			// Only files directly or indirectly under the prefix are handled. Results keep archive
			// entry order.
			if (!storeName.startsWith(folderPrefix) || entry.isDirectory() || isSystemFileEntry(storeName)) {
				// skip entries outside the folder, directory entries and OS files
				continue;
			}
			byte[] data = FileSystemUtils.readStreamBinary(zis);
			try {
				result.add(storeEntryFunction.apply(data));
			} catch (ServiceException e) {
				// The error names the file relative to the folder. For example,
				// "__analysis_profiles/Java.xml" is reported as "Java.xml".
				String fileName = StringUtils.stripPrefix(storeName, folderPrefix);
				throw new InternalServiceException("Error importing configuration '" + fileName + "': " + e.getMessage(),
						e);
			}
		}

		return result;
	}

	/**
	 * Extracts the version entry from the given input stream.
	 *
	 * @throws InternalServiceException
	 *             if no version is found in the given ZIP file.
	 */
	public static EStorageSystemVersion extractVersionEntry(ZipInputStream zis) throws InternalServiceException {
		// This consumes the stream up to the entry, so callers must reset before reading again.
		// The content must match an enum constant name.
		String versionString = extractEntryAsString(zis, "Melnevo-Version");
		if (versionString == null) {
			throw new InternalServiceException("Missing version entry!");
		}

		EStorageSystemVersion version = EnumUtils.valueOf(EStorageSystemVersion.class, versionString);
		if (version == null) {
			throw new InternalServiceException("Unknown/unsupported version: " + versionString);
		}

		return version;
	}

	/**
	 * Extracts the version of the contained file paths
	 * 
	 * @throws InternalServiceException
	 *             if the version is unknown or the ZIP file cannot be read.
	 */
	public static EBackupZipFileVersion extractFilePathVersionEntry(ZipInputStream zis) throws InternalServiceException {
		String versionString = extractEntryAsString(zis, "Backup-Zip-File-Version");

		// If the entry is missing, the scan reaches the end of the archive.
		if (versionString == null) {
			// without a version entry, the file is treated as V1
			return EBackupZipFileVersion.FILE_VERSION_V1;
		}
		EBackupZipFileVersion version = EnumUtils.valueOf(EBackupZipFileVersion.class, versionString);
		if (version == null) {
			throw new InternalServiceException("Unknown/unsupported file path version: " + versionString);
		}

		return version;
	}

	/**
	 * Extracts the content of the entry with the given name as string, or null if the
	 * entry is not found.
	 */
	public static String extractEntryAsString(ZipInputStream zis, String entryName) throws InternalServiceException {
		byte[] versionContent = null;

		try {
			ZipEntry entry;
			// Only the first entry with a matching name is read.
			while ((entry = zis.getNextEntry()) != null) {
				if (entry.getName().equals(entryName)) {
					versionContent = FileSystemUtils.readStreamBinary(zis);
					break;
				}
			}
		} catch (IOException e) {
			throw new InternalServiceException("Invalid backup ZIP format: " + e.getMessage(), e);
		}

		return StringUtils.bytesToString(versionContent);
	}

	/** Imports all global data from the backup ZIP entries. */
	private void importGlobalBackupData(MigratedZipInputStream zis,
										SchemaAwareStorageSystem migratingGlobalStorageSystem)
			throws IOException, InternalServiceException, StorageException, ServiceException {
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			String storeName = entry.getName();
			if (!isStoreFile(storeName)) {
				continue;
			}

			importGlobalStore(zis, storeName, migratingGlobalStorageSystem);
		}
	}

	/** Returns whether the entry is a store file (as opposed to a special file). */
	public static boolean isStoreFile(String pathInsideZipFile) {
		// Only top-level entries count, and dot files, the two version markers and the finding
		// JSON files are excluded. For example, "foo" is a store, while "p1/foo" and
		// "x-finding-groups.json" are not.
		return pathInsideZipFile.indexOf('/') == -1 && !pathInsideZipFile.startsWith(".")
				&& !"Melnevo-Version".equals(pathInsideZipFile)
				&& !"Backup-Zip-File-Version".equals(pathInsideZipFile)
				// ignore file path information contained in the backup
				&& !pathInsideZipFile.endsWith("-finding-descriptions.json")
				&& !pathInsideZipFile.endsWith("-finding-groups.json");
	}

	/** Imports a store into the global storage system. */
	private void importGlobalStore(MigratedZipInputStream zis, String storeName,
								   SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, IOException, ServiceException {
		// Stores that the migrator marks as not to be imported are skipped before the
		// configuration check, so they never cause the "not configured" failure.
		if (!storageMigrator.shouldImportStore(storeName)) {
			return;
		}

		// The whole import fails here, and nothing has been committed yet.
		if (!globalStorageSystem.hasIndex(storeName)) {
			throw new InternalServiceException("Store '" + storeName + "' from backup not configured");
		}

		IStore store = globalStorageSystem.openStore(storeName);
		StorageUtils.importStore(store, new DataInputStream(zis));
	}

	/**
	 * Imports all data for all projects from the backup ZIP whose name found in
	 * ZIP entries match an existing project. If {@link #parameters} allow, first creates projects
	 * for which the ZIP file contains a configuration.
	 */
	private void importProjects(BackupImportSummary backupImportSummary)
			throws IOException, StorageException, ServiceException, TriggerCompilationException,
			ProjectConfigurationException {
		if (parameters.isCreateProjects()) {
			createProjectsFromBackup(getMigratedInputStreamWithReset(), rootStorageSystemProvider, parameters,
					backupImportSummary);
		}

		importProjectBackupData();
	}

	/** Creates all projects that can be read from the ZIP. */
	private static void createProjectsFromBackup(MigratedZipInputStream zis,
												 IStorageSystemProvider rootStorageSystemProvider, BackupReadingParameters parameters,
												 BackupImportSummary backupImportSummary) throws IOException, InternalServiceException,
			StorageException, ServiceException, TriggerCompilationException, ProjectConfigurationException {
		int count = 0;
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			// Paths under global data prefixes are skipped even if they end with the config
			// suffix.
			if (isGlobalDataPath(entry.getName())) {
				continue;
			}
			if (entry.getName().endsWith(PROJECT_CONFIG_SUFFIX)) {
				byte[] data = FileSystemUtils.readStreamBinary(zis);
				ProjectConfiguration projectConfiguration = MelnevoVersionContainer.fromXml(data,
						ProjectConfiguration.class, EProjectConfigurationVersion.CURRENT_VERSION,
						"project configuration");
				// Entries look like "<projectId>/Project-Config". The folder name must equal the
				// ID inside the configuration, otherwise the import fails.
				String[] parts = entry.getName().split("/");
				if (!parts[0].equals(projectConfiguration.getId())) {
					throw new ProjectConfigurationException("Project ID in Project-Config ("
							+ projectConfiguration.getId() + ") does not match folder name (" + parts[0] + ")");
				}
				// Validation is skipped only when the parameters ask for it.
				new ProjectCreator(rootStorageSystemProvider, parameters.getSpecificationLoader(), Optional.empty(),
						ConfigurationInitializationContext.EInitializationReason.BACKUP).createProject(
								projectConfiguration, !parameters.isSkipValidation(), false);
				++count;
			}
		}
		backupImportSummary.info("Imported " + count + " projects");
	}

	/**
	 * Imports all data for all projects from the backup ZIP whose name found in
	 * ZIP entries match an existing project.
	 */
	private void importProjectBackupData() throws IOException, InternalServiceException, StorageException, ServiceException {

		// The first pass collects project names. Each existing project then triggers another full
		// pass in importStoresForProject, so the archive is read once per project.
		MigratedZipInputStream zis = getMigratedInputStreamWithReset();
		for (String project : getProjectNames(zis)) {
			ProjectIndex projectIndex = IndexUtils.openProjectIndex(rootStorageSystemProvider);
			// Projects that are neither existing nor created from the backup are logged and
			// skipped.
			if (projectIndex.getValue(project) == null) {
				parameters.getLogger().error("Ignored store for non-existing project " + project);
				continue;
			}
			importStoresForProject(project);
		}
	}

	/** Imports stores for a project from the backup ZIP. */
	private void importStoresForProject(String project)
			throws IOException, InternalServiceException, StorageException {
		SchemaAwareStorageSystem migratingProjectStorageSystem = migratorStorageSystemProvider
				.openProjectStorageSystem(project);
		MigratedZipInputStream zis = getMigratedInputStreamWithReset();
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			Optional<Pair<String, String>> maybeProjectAndStoreName = getProjectAndStoreName(entry);

			if (!maybeProjectAndStoreName.isPresent()) {
				continue;
			}

			Pair<String, String> projectAndStoreName = maybeProjectAndStoreName.get();
			String projectNameFromEntry = projectAndStoreName.getFirst();
			String storeNameFromEntry = projectAndStoreName.getSecond();

			if (!project.equals(projectNameFromEntry) || !storageMigrator.shouldImportStore(storeNameFromEntry)) {
				continue;
			}

			importProjectStore(zis, projectNameFromEntry, storeNameFromEntry, migratingProjectStorageSystem);
		}

		// Batch migrations are flushed after each project, before the next project's pass.
		storageMigrator.flushBatchMigrationsForOpenStorageSystems();
	}

	/** Returns all project names that can be read from the ZIP. */
	private static Set<String> getProjectNames(MigratedZipInputStream zis) throws InternalServiceException, IOException {
		Set<String> result = new HashSet<>();
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			getProjectAndStoreName(entry).ifPresent(projectAndStoreName -> result.add(projectAndStoreName.getFirst()));
		}
		return result;
	}

	/**
	 * Parses the ZIP entry's name. If it is a store from a project, this returns the project
	 * and store name (as a {@link Pair}). Otherwise, {@link Optional#empty()} is returned.
	 */
	private static Optional<Pair<String, String>> getProjectAndStoreName(ZipEntry entry)
			throws InternalServiceException {
		// Directory entries are checked before the name is inspected.
		if (entry.isDirectory()) {
			return Optional.empty();
		}
		String entryName = entry.getName();
		if (entryName.indexOf('/') == -1 || entryName.endsWith(PROJECT_CONFIG_SUFFIX)
				|| isGlobalDataPath(entryName)) {
			return Optional.empty();
		}

		if (isSystemFileEntry(entryName) || entryName.startsWith("custom-external-findings")) {
			// Ignore files created by the OS and custom external findings.
			return Optional.empty();
		}
		// Only paths of the form "project/store" are accepted. For example, "p1/findings" yields
		// (p1, findings), while "p1/a/b" throws and aborts the import.
		String[] parts = entryName.split("/");
		if (parts.length != 2) {
			throw new InternalServiceException(
					"Expected 2 parts in path of project store in backup: " + entryName);
		}
		return Optional.of(new Pair<>(parts[0], parts[1]));
	}

	/** Returns whether the given ZIP entry path belongs to global data. */
	private static boolean isGlobalDataPath(String zipEntryName) {
		return StringUtils.startsWithOneOf(zipEntryName, BackupWriter.GLOBAL_DATA_PREFIXES);
	}

	/** Returns whether the given ZIP entry is an entry created by an OS, not an actual entry. */
	private static boolean isSystemFileEntry(String entryName) {
		// This covers macOS metadata folders, Finder files and names ending in "~".
		return entryName.startsWith("__MACOSX") || entryName.endsWith(".DS_Store") || entryName.endsWith("~");
	}

	/**
	 * Imports a store of data from a project which is open in the migrating project
	 * storage system into the appropriate place in the storage system for that project
	 */
	private void importProjectStore(MigratedZipInputStream zis, String project, String storeName,
									SchemaAwareStorageSystem migratingProjectStorageSystem)
			throws StorageException, IOException {
		// An unknown project store is only logged and skipped. An unknown global store aborts the
		// whole import instead.
		if (!migratingProjectStorageSystem.hasIndex(storeName)) {
			parameters.getLogger().error("Ignored store " + storeName + " (not configured in project " + project + ")");
			return;
		}

		// The merge path is used only when projects are not created from the backup, so restored
		// results land in an already existing project. Otherwise the store is imported through the
		// migrator like any other.
		if (storeName.equals("external-analysis-results") && !parameters.isCreateProjects()) {
			importExternalAnalysisResultsIndex(zis, project, storeName,
					IndexUtils.getGlobalPartition(rootStorageSystemProvider),
					IndexUtils.openProjectStorageSystem(rootStorageSystemProvider, project));
		} else {
			IStore store = migratingProjectStorageSystem.openStore(storeName);
			StorageUtils.importStore(store, new DataInputStream(zis));
		}
	}

	/**
	 * Handles the import from backup of the external analysis results index. Merges
	 * the restored data into the current store's content taking an ordering of the
	 * commits into account.
	 */
	private void importExternalAnalysisResultsIndex(MigratedZipInputStream zis, String project, String storeName,
													SchemaAwareStorageSystem migratedGlobalStorageSystem,
													IStorageSystem existingUpToDateProjectStorageSystem) throws IOException, StorageException {
		// The external analysis results are migrated in a separate in-memory system rather than
		// the project's. This lets the migrated content be checked and merged against the existing
		// store instead of simply replacing it.
		IStorageSystem temporaryStorageSystem = new InMemoryStorageSystem(null);

		// The in-memory system receives a copy of the global "_meta" store before the separate
		// migrator below decorates it.
		StorageUtils.copyStore(migratedGlobalStorageSystem.openStore("_meta"),
				temporaryStorageSystem.openStore("_meta"));

		// during the import the external analysis results index has to be migrated
		StorageMigrator migrator = new StorageMigrator(sourceVersion, storeFactory,
				StorageMigrationRegistry.MELNEVO_INSTANCE);

		IStore migratingImportStore = migrator.decorate(new SingleStorageSystemProvider(temporaryStorageSystem))
				.openProjectStorageSystem(project).openStore(storeName);

		StorageUtils.importStore(migratingImportStore, new DataInputStream(zis));

		// Pending batch migrations must be flushed before the raw temporary store is read.
		// Otherwise migratedStore may still lack migrated entries.
		migrator.flushBatchMigrationsForOpenStorageSystems();

		IStore migratedStore = temporaryStorageSystem.openStore(storeName);
		IStore existingStore = existingUpToDateProjectStorageSystem.openStore(storeName);

		// create a backup of the existing store
		IStore tempOriginalStore = new InMemoryStore();
		// This snapshot of the existing content is what the store is restored to if the merged
		// result turns out to be inconsistent and repair is enabled.
		StorageUtils.copyStore(existingStore, tempOriginalStore);

		StorageUtils.copyStore(migratedStore, existingStore);
		CompressingStore compressingOutputStore = new CompressingStore(existingStore);
		// Validation runs on the store after the migrated entries were copied in. It returns
		// inconsistent commits keyed by branch, and an empty map means the copied result is kept.
		Map<String, Long> inconsistentCommitsByBranch = ExternalAnalysisResultIndexRepairer.validateStore(
				compressingOutputStore, parameters.getLogger());

		if (inconsistentCommitsByBranch.isEmpty()) {
			return;
		}

		// Without repair the import fails. The store was changed through the transaction-decorated
		// provider, so the exception also prevents those changes from being committed.
		if (!parameters.isRepairExternalResults()) {
			throw new StorageException(
					"Found inconsistency in '" + storeName + "' store in project " + project
							+ ". See service log for details.");
		}

		// Undo all changes to the compressing store that we have done so far
		ExternalAnalysisResultIndexRepairer.performRollbackForInconsistentBranches(compressingOutputStore,
				inconsistentCommitsByBranch);

		// Re-import the original store content
		StorageUtils.copyStore(tempOriginalStore, existingStore);

		ExternalAnalysisResultIndexRepairer.merge(inconsistentCommitsByBranch, new CompressingStore(migratedStore),
				existingUpToDateProjectStorageSystem, migratedGlobalStorageSystem, project, parameters.getLogger());
	}
}
