package com.melnevo.index.backup;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.EAnalysisProfileVersion;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;
import com.melnevo.index.configuration.tools.ExternalAnalysisFindingsConfiguration;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.NamedConfigurableObjectBase;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Creates backup ZIP files. */
public class BackupWriter {

	/** Name for the version entry in the backup ZIP file */
	public static final String MELNEVO_VERSION_ENTRY_NAME = "Melnevo-Version";

	/** Name for the zip file version entry in the backup ZIP file */
	public static final String BACKUP_ZIP_FILE_VERSION_ENTRY_NAME = "Backup-Zip-File-Version";

	/** Name for the project configuration entry inside project backup ZIP files */
	public static final String PROJECT_CONFIGURATION_ENTRY_NAME = "Project-Config";

	/** Prefix of all entries that represent data from global stores */
	private static final String GLOBAL_DATA_FOLDER_PREFIX = "__";

	/** Prefix for analysis profile entries in the ZIP format */
	public static final String ANALYSIS_PROFILE_ENTRY_PREFIX = GLOBAL_DATA_FOLDER_PREFIX + "analysis_profiles/";

	/** Prefix for threshold configurations in the ZIP format */
	public static final String METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX = GLOBAL_DATA_FOLDER_PREFIX + "threshold_configurations/";

	/** List of all possible entry prefixes for global data. */
	public static final String[] GLOBAL_DATA_PREFIXES = { ANALYSIS_PROFILE_ENTRY_PREFIX,
			METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX };

	/** Creates a full backup ZIP file for the storage system of the given provider. */
	public static void writeFullBackupZip(IStorageSystemProvider storageSystemProvider, OutputStream out,
			ILockProvider lockProvider) throws StorageException, IOException {
		// Null for the project set means every project is included, together with global data.
		writeBackupZip(storageSystemProvider, out, true, null, lockProvider);
	}

	/**
	 * Exports the global stores (if requested), as well as all project stores from the given set of projects (or all
	 * if the set is null) to the given output stream.
	 */
	public static void writeBackupZip(IStorageSystemProvider storageSystemProvider, OutputStream out,
			boolean includeGlobalData, Set<String> includedProjects, ILockProvider lockProvider)
			throws StorageException, IOException {
		// Closing the ZipOutputStream also closes the caller's stream. Version entries are written
		// before any data entries.
		try (ZipOutputStream zos = new ZipOutputStream(out)) {
			writeVersionEntry(zos);
			if (includeGlobalData) {
				writeGlobalStores(storageSystemProvider, zos);
			}
			writeProjectStores(storageSystemProvider, zos, includedProjects, lockProvider);
		}
	}

	/** Writes the storage system version and the backup ZIP file version entries. */
	public static void writeVersionEntry(ZipOutputStream zos) throws IOException {
		ZipEntry zipEntry = new ZipEntry(BackupWriter.MELNEVO_VERSION_ENTRY_NAME);
		zos.putNextEntry(zipEntry);
		// The enum constant's name is written as the entry content, not a number.
		zos.write(StringUtils.stringToBytes(EStorageSystemVersion.CURRENT_VERSION.name()));
		zos.closeEntry();

		ZipEntry fileVersionEntry = new ZipEntry(BackupWriter.BACKUP_ZIP_FILE_VERSION_ENTRY_NAME);
		zos.putNextEntry(fileVersionEntry);
		zos.write(StringUtils.stringToBytes(EBackupZipFileVersion.CURRENT_VERSION.name()));
		zos.closeEntry();
	}

	private static void writeProjectStores(IStorageSystemProvider storageSystemProvider, ZipOutputStream zos,
			Set<String> includedProjects, ILockProvider lockProvider) throws StorageException, IOException {
		ProjectIndex projectIndex = IndexUtils.openProjectIndex(storageSystemProvider);

		for (String project : projectIndex.getAllKeys()) {
			// A null set exports every project, while an empty set exports none.
			if (includedProjects != null && !includedProjects.contains(project)) {
				continue;
			}

			// The directory entry is written before any lock is taken, so it appears even while
			// the export waits for a lock.
			writeDirectoryEntry(zos, project);

			Lock projectLock = lockProvider.obtainLock("re_analyze_project_store_" + project);
			Lock tempProjectLock = lockProvider.obtainLock("re_analyze_temp_store_" + project);
			// Both lock names are built from the project name, so each project has its own pair.
			Lock lock = getLock(projectLock, tempProjectLock);

			try {
				String projectStorage = project;
				// Which partition is read depends on which lock was won. Holding only the
				// temp-store lock means the project store is being worked on, so the temp
				// partition is exported in its place. Entry names still use the plain project
				// name.
				if (lock == tempProjectLock) {
					projectStorage = "re_analyze_temp_partition_" + project;
				}
				IStorageSystem projectStorageSystem = IndexUtils.openProjectStorageSystem(storageSystemProvider, projectStorage);

				writeProjectConfigurationEntry(zos, project, projectStorageSystem);
				for (String storeName : getProjectStoresToBackup(projectStorageSystem)) {
					// Store entries are named "project/storeName", placing them under the
					// project's directory entry.
					writeStore(zos, project + "/" + storeName, projectStorageSystem.openStore(storeName));
				}
			} finally {
				// Only the lock returned by getLock was acquired, so only that one is released;
				// the other was never locked.
				lock.unlock();
			}
		}
	}

	/**
	 * Waits until either the project lock or the temporary project lock can be acquired and returns the acquired
	 * one.
	 */
	private static Lock getLock(Lock projectLock, Lock tempProjectLock) {
		// Polls both locks once a second with no timeout, so a backup blocks for as long as both
		// are held elsewhere. The project lock is tried first, so the temporary partition is read
		// only while the project lock is busy. The result is never null.
		while (true) {
			if (projectLock.tryLock()) {
				return projectLock;
			} else if (tempProjectLock.tryLock()) {
				return tempProjectLock;
			}
			ThreadUtils.sleep(1000);

		}
	}

	private static void writeDirectoryEntry(ZipOutputStream zos, String directory) throws IOException {
		ZipEntry dir = new ZipEntry(directory + "/");
		zos.putNextEntry(dir);
		zos.closeEntry();
	}

	/**
	 * Exports the project configuration from the given project storage system to the given ZIP output stream.
	 */
	private static void writeProjectConfigurationEntry(ZipOutputStream zos, String project,
			IStorageSystem projectStorageSystem) throws StorageException, IOException {
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem);
		String xmlContent = MelnevoVersionContainer.toXml(configuration, EProjectConfigurationVersion.CURRENT_VERSION);
		// The configuration sits beside the stores, under the project's directory as
		// "project/Project-Config".
		ZipEntry zipEntry = new ZipEntry(project + "/" + PROJECT_CONFIGURATION_ENTRY_NAME);
		zos.putNextEntry(zipEntry);
		zos.write(StringUtils.stringToBytes(xmlContent));
		zos.closeEntry();
	}

	/** Exports the global stores of the given provider to the given ZIP output stream. */
	private static void writeGlobalStores(IStorageSystemProvider storageSystemProvider, ZipOutputStream zipOutputStream)
			throws StorageException, IOException {
		SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(storageSystemProvider);
		for (String storeName : getStoresToBackup(globalStorageSystem.getSchema())) {
			switch (storeName) {
			case "analysis-profiles":
				writeAnalysisProfiles(zipOutputStream,
						globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class, null));
				break;
			case "metric-threshold-configurations":
				exportThresholdConfigurations(zipOutputStream,
						globalStorageSystem.openGlobalIndex(MetricThresholdConfigurationIndex.class, null));
				break;
			case "external-findings-groups-descriptions":
				// Skip this: because we store all external group/description information as JSON files
				continue;
			default:
				writeStore(zipOutputStream, storeName, globalStorageSystem.openStore(storeName));
			}
		}
		// This runs regardless of whether the schema marks the external findings store for backup.
		ExternalFindingsGroupDescriptionIndex index = globalStorageSystem.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);
		writeExternalFindingsDefinitions(zipOutputStream, index);
		writeExternalMetricsDefinitions(zipOutputStream);

	}

	private static void writeAnalysisProfiles(ZipOutputStream zipOutputStream,
			AnalysisProfileIndex analysisProfileIndex) throws StorageException, IOException {
		List<AnalysisProfile> analysisProfiles = analysisProfileIndex.getAllEntries().extractSecondList();
		// The function is typed on the base class, and the cast holds only because this list
		// contains analysis profiles alone.
		Function<NamedConfigurableObjectBase, String> toXmlFunction = configuration -> MelnevoVersionContainer.toXml((AnalysisProfile) configuration, EAnalysisProfileVersion.CURRENT_VERSION);
		exportXmlConfiguration(zipOutputStream, analysisProfiles, ANALYSIS_PROFILE_ENTRY_PREFIX, "tsanalysisprofile", toXmlFunction);
	}

	private static void exportThresholdConfigurations(ZipOutputStream zipOutputStream,
			MetricThresholdConfigurationIndex thresholdConfigurationIndex) throws StorageException, IOException {
		List<MetricThresholdConfiguration> configurationEntries = thresholdConfigurationIndex.getAllEntries()
				.extractSecondList();
		// The cast relies on this list holding only threshold configurations.
		Function<NamedConfigurableObjectBase, String> toXmlFunction = configuration -> MelnevoVersionContainer.toXml((MetricThresholdConfiguration) configuration, EMetricThresholdConfigurationVersion.CURRENT_VERSION);
		exportXmlConfiguration(zipOutputStream, configurationEntries, METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX,
				"tsthresholds", toXmlFunction);
	}

	/**
	 * Exports the given configurations as files inside a sub-folder of the zip file.
	 * 
	 * @param folderPrefix      path to the folder inside the zip file, where all entries should be added
	 * @param fileExtension     extension of the files belonging to this configuration
	 * @param toXmlFunction     A function that creates the exported xml file (depending on the configuration)
	 */
	private static void exportXmlConfiguration(ZipOutputStream zipOutputStream,
			List<? extends NamedConfigurableObjectBase> configurationEntries, String folderPrefix, String fileExtension,
			Function<NamedConfigurableObjectBase, String> toXmlFunction) throws IOException {
		Set<String> usedNames = new HashSet<String>();
		for (NamedConfigurableObjectBase configuration : configurationEntries) {

			String name = HttpRequestUtils.toSafeFilename(configuration.getName());
			// toSafeFilename can map different configuration names to the same file name.
			// ZipOutputStream rejects a repeated entry name with a ZipException, so each name is
			// made unique within this folder before use.
			name = StringUtils.createUniqueName(name, usedNames);
			usedNames.add(name);

			ZipEntry zipEntry = new ZipEntry(folderPrefix + name + "." + fileExtension);
			zipOutputStream.putNextEntry(zipEntry);

			String xml = toXmlFunction.apply(configuration);
			zipOutputStream.write(StringUtils.stringToBytes(xml));
			zipOutputStream.closeEntry();
		}
	}

	/** Exports the given store to the given ZIP output stream. */
	private static void writeStore(ZipOutputStream zipOutputStream, String storeName, IStore store)
			throws IOException, StorageException {
		ZipEntry zipEntry = new ZipEntry(storeName);
		zipOutputStream.putNextEntry(zipEntry);
		DataOutputStream dos = new DataOutputStream(zipOutputStream);
		StorageUtils.exportStore(store, dos);
		// The DataOutputStream is flushed but not closed, because closing it would close the
		// ZipOutputStream and end the whole backup. The flush pushes any pending bytes into the
		// current entry before closeEntry.
		dos.flush();
		zipOutputStream.closeEntry();
	}

	/** Returns all project stores of the given storage system that are marked for backup. */
	private static Set<String> getProjectStoresToBackup(IStorageSystem projectStorageSystem) throws StorageException {
		// The raw project storage system is wrapped here only to read its schema.
		IndexSchema projectSchema = new SchemaAwareStorageSystem(projectStorageSystem).getSchema();
		return getStoresToBackup(projectSchema);
	}

	private static Set<String> getStoresToBackup(IndexSchema indexSchema) {
		Set<String> storesToBackup = new HashSet<>();
		UnmodifiableSet<String> storeNames = indexSchema.getEntryNames();
		for (String storeName : storeNames) {
			SchemaEntry entry = indexSchema.getEntry(storeName);
			// Only schema entries carrying the BACKUP storage option are exported; all others are
			// left out of the ZIP.
			if (entry.getStorageOptions().contains(EStorageOption.BACKUP)) {
				storesToBackup.add(storeName);
			}
		}

		return storesToBackup;
	}

	private static void writeExternalMetricsDefinitions(ZipOutputStream zipOutputStream) throws IOException {

		File customExternalMetricsFile = CustomExternalMetricsConfiguration.getCustomExternalMetricsFile();

		// The custom metrics file always uses this fixed path inside the ZIP.
		writeFileToBackup(zipOutputStream, customExternalMetricsFile,
				"custom-external-metrics/metric-entries.json");
	}

	private static void writeExternalFindingsDefinitions(ZipOutputStream zipOutputStream,
			ExternalFindingsGroupDescriptionIndex index) throws IOException, StorageException {
		for (EAnalysisTool analysisTool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			String descriptionStoragePath = ExternalAnalysisFindingsConfiguration
					.getExternalFindingDescriptionsWorkspacePath(analysisTool);
			String groupStoragePath = ExternalAnalysisFindingsConfiguration
					.getExternalFindingGroupsWorkspacePath(analysisTool);
			// Only the CUSTOM tool's groups and descriptions come from the index; the other custom
			// tools are copied from their workspace files.
			if (analysisTool == EAnalysisTool.CUSTOM) {
				String descriptionsJson = JsonUtils.serializeToJSON(index.getDescriptions());
				writeByteArrayToZipFile(zipOutputStream, descriptionsJson.getBytes(), descriptionStoragePath);
				String groupsJson = JsonUtils.serializeToJSON(index.getGroups());
				writeByteArrayToZipFile(zipOutputStream, groupsJson.getBytes(), groupStoragePath);
			} else {
				writeFileToBackup(zipOutputStream,
						ExternalAnalysisFindingsConfiguration.getExternalFindingDescriptionsFile(analysisTool),
						descriptionStoragePath);
				writeFileToBackup(zipOutputStream,
						ExternalAnalysisFindingsConfiguration.getExternalGroupsFile(analysisTool), groupStoragePath);
			}
		}
	}

	private static void writeFileToBackup(ZipOutputStream zipOutputStream, File file, String storagePath)
			throws IOException {
		// A missing or null file produces no entry at all, so a reader must treat the entry as
		// optional.
		if (file == null || !file.exists()) {
			return;
		}
		writeByteArrayToZipFile(zipOutputStream, FileSystemUtils.readFileBinary(file), storagePath);
	}

	/** Writes the given byte array to the given {@link ZipOutputStream} under the given storage path. */
	public static void writeByteArrayToZipFile(ZipOutputStream zipOutputStream, byte[] data, String storagePath)
			throws IOException, FileNotFoundException {
		ZipEntry zipEntry = new ZipEntry(storagePath);
		zipOutputStream.putNextEntry(zipEntry);
		zipOutputStream.write(data);
		zipOutputStream.closeEntry();
	}

}
