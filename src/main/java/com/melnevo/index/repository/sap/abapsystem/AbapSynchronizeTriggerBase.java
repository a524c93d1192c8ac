package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.AbapGitImporter;
import com.melnevo.index.gitbridge.abap.AbapGitImporterUtils;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.errors.LockFailedException;

/**
 * Retrieves ABAP source code updates from a remote ABAP system, writes the updates as ZIP files to a working folder
 * and imports them into a Git repository.
 * <p>
 * Each configuration retrieved from such an Abap system has an associated Git-repository at a path that depends on
 * the Melnevo working directory and the configuration ID.
 * <p>
 * At the configured location one {@code working}-folder is created where ZIP files are placed that have not yet been
 * processed. After processing, these are either deleted or moved to the {@code archive}-folder. The {@code git}-folder
 * is used for the resulting Git repository.
 */
public abstract class AbapSynchronizeTriggerBase extends OptionScheduledTriggerBase {

	/** Folder name for working files. */
	private static final String WORKING_DIR = "working";

	/** Folder name for resulting Git repositories. */
	private static final String GIT_DIR = "git";

	/** Folder name for archived files of already processed ZIP files */
	private static final String ARCHIVE_DIR = "archive";

	/** Basic format used for temporary Zip files. */
	private static final String FILENAME_FORMAT = "abap_export_%s_%s_%s.zip";

	/**
	 * The same key is used to store the credentials and to test whether they exist, so at most one
	 * such entry is created.
	 */
	private static final String ABAP_REPOSTIRY_ACCOUNT_CREDENTIALS = "ABAP Repositories";

	/**
	 * Configuration for ABAP systems to retrieve ZIP from.
	 */
	private AbapSystemDescription abapSystemDescription;

	/**
	 * The ID of the export history for this AbapSystem. This is used to identify requests at the ABAP system.
	 */
	private String exportHistoryId;

	private ServerOptionIndex serverOptionIndex;

	private ExternalCredentialsIndex externalCredentialsIndex;

	/**
	 * Decides the requested export mode, whether a failure falls back to a full update, and
	 * whether unmodified ZIPs are archived.
	 */
	protected abstract boolean isFullSynchronization();

	@Override
	public void execute() throws StorageException {
		// These fields are reassigned on every execute before any helper that reads them runs.
		SchemaAwareStorageSystem globalStroageSystem = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		abapSystemDescription = getTriggeringOption(AbapSystemDescription.class);
		serverOptionIndex = globalStroageSystem.openGlobalIndex(ServerOptionIndex.class, null);
		externalCredentialsIndex = globalStroageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null);
		// buildRepositoryLocation("") is the configuration's root folder, so the history ID
		// depends on that path and the configuration ID.
		exportHistoryId = RepositoryIdentifierUtil.getRepositoryIdentifier(buildRepositoryLocation(""), getConfigurationId());

		try {
			executeUpdate(isFullSynchronization());
		} catch (GitBridgeException exception) {
			// Only incremental runs retry. A failed full run goes straight to the exception below.
			if (!isFullSynchronization()) {
				try {
					getLogger().warn(
							"Error during incremental update of ABAP repository at '" + buildRepositoryLocation("") +
									"'. Trying to synchronoize repoisotry by requesting a full update.", exception);
					// we want to ensure that a full update is triggered by the ABAP-system to ensure the corrupted
					// repository can be recreated correctly. Since re-executing the current update would trigger a
					// further incremental update we need to remove the oldest zip from the working directory such that
					// the full update is relative to the next oldest zip file.
					archiveOldestZip();

					// A successful full retry ends the run without an exception.
					executeUpdate(true);
					return;
				} catch (GitBridgeException e) {
					// The retry's error replaces the first one, so the thrown exception describes
					// the full-update failure.
					exception = e;
				}
			}

			throw createIdentifiableException(
					"Unable to synchronize ABAP repository at '" + buildRepositoryLocation("") +
							"' with full update.", exception);
		}
	}

	private void executeUpdate(boolean doFullSynchronization) throws StorageException, GitBridgeException {

		// check if there are changes to import
		CanonicalFile zipFile = fetchUpdateFromSapSystem(doFullSynchronization);
		// Null means the system sent nothing, and the Git repository is left untouched.
		if (zipFile == null) {
			getLogger().info(prependConfigurationId("No ABAP code changes to update."));
		} else {
			// This imports every ZIP in the working folder, not just the one just fetched, so
			// files left by earlier interrupted runs are imported too.
			updateRepository();
		}
	}

	/** Fetches updates from the ABAP system. Returns {@code null} if there are no new updates. */
	private CanonicalFile fetchUpdateFromSapSystem(boolean fullSynchronization) throws StorageException {
		byte[] zipContent;
		try {
			GlobalSapSystemConnectionOption globalSapOption = ServerOptionRegistry.getInstance()
					.getServerOption("sap.abap.global",
							GlobalSapSystemConnectionOption.class, serverOptionIndex);
			IncrementalAbapSourceRetriever sourceExtractor = new IncrementalAbapSourceRetriever(getConfigurationId(),
					abapSystemDescription, globalSapOption, exportHistoryId, fullSynchronization);

			zipContent = sourceExtractor.getZipContent();
		} catch (RepositoryException e) {
			throw createIdentifiableException("Error during fetching ABAP source code for system " +
					jobDescriptor.getParameter(), e);
		}

		// returning here since there is no data from the system
		if (zipContent == null || zipContent.length == 0) {
			return null;
		}

		return saveWorkingFile(zipContent, fullSynchronization);
	}

	/**
	 * Updates the repository with all ZIP files in the working-folder that were retrieved in the above method. After
	 * successfully updating the repository the processed files are deleted if archiving is disabled or moved to the
	 * archive folder.
	 */
	private void updateRepository() throws StorageException, GitBridgeException {
		// local persistence path for the repository
		CanonicalFile repositoryLocation = buildRepositoryLocation(GIT_DIR);
		// This is captured before the importer can create the folder, so credentials are only
		// generated in the run that creates the repository.
		boolean isNewRepository = !repositoryLocation.exists();

		try (AbapGitImporter abapGitImporter = new AbapGitImporter(repositoryLocation, "nomail.com", 180,
				getLogger())) {
			// process zip files sorted by the contained timestamp
			List<CanonicalFile> workingFiles = AbapGitImporterUtils.getSortedExportZips(
					buildRepositoryLocation(WORKING_DIR));
			// ZIPs are imported oldest first. Each one is archived or deleted right after import,
			// so an interruption leaves only unprocessed ZIPs in the working folder.
			for (CanonicalFile zipFile : workingFiles) {
				boolean modified = abapGitImporter.updateRepository(zipFile);

				// archiving / cleanup
				archiveOrDeleteZipFile(zipFile, modified);
			}
		} catch (JGitInternalException e) {
			// lock failures are only logged as a warning
			if (e.getCause() instanceof LockFailedException) {
				// A lock failure is logged, not thrown. The remaining ZIPs stay in the working
				// folder for the next run.
				getLogger().warn("Can't perform update of ABAP sources for SAP system configuration "
						+ getConfigurationId()
						+ " since the Git repository at " + repositoryLocation +
						" is currently locked. The most likely reason is a second active instance of Melnevo which " +
						"is accessing the same Git repository location. You may consider to configure the SAP system " +
						"connection only in one instance or use seperate working directories in for the two Melnevo " +
						"instances.", e);
			} else {
				// all other internal errors should be propagated
				throw createIdentifiableException(
						"Unexpected interal JGit error when updating Git repository for ABAP sources.", e);
			}
		} catch (IOException e) {
			// Wrapping IOException as GitBridgeException makes it trigger the incremental-to-full
			// fallback in execute.
			throw new GitBridgeException(e);
		}

		// Credentials are created only when this run created the repository and no entry exists
		// yet.
		if (isNewRepository && !isAbapAccountCredentialsExisting()) {
			generateAccountCredentials(repositoryLocation);
		}
	}

	/**
	 * Generates virtual Abap account credentials pointing to the directory that contains the repositories of all SAP
	 * system configurations.
	 */
	private void generateAccountCredentials(CanonicalFile repositoryLocation)
			throws StorageException {
		// repositoryLocation is .../sap.abap.system/<id>/git. Two levels up is
		// .../sap.abap.system, which holds all configurations.
		CanonicalFile sapAbapSytemDir = repositoryLocation.getParentFile().getParentFile();
		ExternalCredentials externalCredentials = new ExternalCredentials(ABAP_REPOSTIRY_ACCOUNT_CREDENTIALS,
				sapAbapSytemDir.toPath().toUri().toString(), "", "");
		externalCredentialsIndex.setExternalCredentials(externalCredentials);
	}

	private boolean isAbapAccountCredentialsExisting() throws StorageException {
		return externalCredentialsIndex.getExternalCredentials(ABAP_REPOSTIRY_ACCOUNT_CREDENTIALS) != null;
	}

	private void archiveOldestZip() throws StorageException {
		try {
			Optional<CanonicalFile> oldestZip = AbapGitImporterUtils
					.getSortedExportZips(buildRepositoryLocation(WORKING_DIR)).stream().findFirst();
			if (oldestZip.isPresent()) {
				// Passing true makes only the archive setting decide, even during an incremental
				// run.
				archiveOrDeleteZipFile(oldestZip.get(), true);
			}

		} catch (IOException e) {
			throw new StorageException("Could not archive oldest zip from working directory", e);
		}
	}

	/**
	 * Handles a processed Zip file depending on it's modification state and the archiving option: the file is either
	 * moved to the archive folder or deleted.
	 */
	private void archiveOrDeleteZipFile(CanonicalFile zipFile, boolean modified) throws StorageException {
		if (shouldBeArchived(modified)) {
			try {
				AbapGitImporterUtils.archiveAbapZip(zipFile, modified, buildRepositoryLocation(ARCHIVE_DIR));
			} catch (GitBridgeException e) {
				throw createIdentifiableException("Unable to archive processed file " + zipFile.getName(), e);
			}
		} else {
			try {
				FileSystemUtils.deleteFile(zipFile);
			} catch (IOException e) {
				throw createIdentifiableException("Unable to delete processed file " + zipFile.getName(), e);
			}
		}
	}

	/** Evaluates whether the given zip file should be archived, based on it's modification state. */
	private boolean shouldBeArchived(boolean modified) {
		if (!abapSystemDescription.enableArchive) {
			return false;
		}

		// Full-sync ZIPs that changed nothing are dropped even when archiving is enabled.
		if (isFullSynchronization() && !modified) {
			// zip files of a full synchronization that do not modify code are not archived
			return false;
		}

		return true;
	}

	/** Writes the given raw zip file to the working folder. Returns the File-handler for the saved zip file. */
	CanonicalFile saveWorkingFile(byte[] zipContent, boolean fullSynchronization)
			throws StorageException {
		CanonicalFile zipFile = null;
		// The timestamp in the name is what getSortedExportZips orders by, so processing follows
		// fetch time.
		String fileName = createZipFileName(fullSynchronization, exportHistoryId, LocalDateTime.now());
		try {
			zipFile = new CanonicalFile(buildRepositoryLocation(WORKING_DIR), fileName);
			FileSystemUtils.writeFileBinary(zipFile, zipContent);
			return zipFile;
		} catch (StorageException | IOException e) {
			throw createIdentifiableException("Unable to write temporary Zip file " + fileName, e);
		}
	}

	/**
	 * Creates the ZIP file name under which the zip file will be persisted.
	 */
	static String createZipFileName(boolean isFullSync, String exportHistoryId, LocalDateTime time) {
		String suffix = "incr";
		if (isFullSync) {
			suffix = "full";
		}
		// For example, (true, "h", t) gives "abap_export_h_<t formatted>_full.zip".
		return String.format(FILENAME_FORMAT, exportHistoryId, AbapGitImporterUtils.ZIP_TIMESTAMP_FORMATTER.format
				(time), suffix);
	}

	/**
	 * Creates the path to the given {@code subPath}. An exception is thrown if the path is not accessible.
	 * <p>
	 * For example, if the server working directory is {@code /var/melnevo/} and the {@code configuration.id} is "1"
	 * then, for the {@code subPath} {@code git} the complete path will be
	 * {@code /var/melnevo/sap.abap.system/1/git} and for the subPath {@code working} the complete path will be
	 * {@code /var/melnevo/sap.abap.system/1/working}.
	 */
	private CanonicalFile buildRepositoryLocation(String subPath) throws StorageException {
		// An empty subPath yields the configuration root, with a trailing slash before
		// canonicalization.
		String repositoryPathname = getWorkingDirectory() + "/" +
				"sap.abap.system" + "/" + getConfigurationId() + "/" + subPath;

		CanonicalFile repositoryLocation;
		try {
			repositoryLocation = new CanonicalFile(repositoryPathname);
		} catch (IOException e) {
			throw createIdentifiableException("Cannot access repository location at '" + repositoryPathname + "'", e);
		}
		return repositoryLocation;
	}

	/** Extracts the path to the Melnevo working directory. */
	/* package */ String getWorkingDirectory() throws StorageException {
		MelnevoWorkingDirectoryOption workingDirectoryOption =
				ServerOptionRegistry.getInstance()
						.getServerOption("ts.working.directory", MelnevoWorkingDirectoryOption.class,
								serverOptionIndex);
		String workingDirectory = workingDirectoryOption.workingDirectory;
		// Both null and empty values are rejected, so every derived path has a root.
		if (StringUtils.isEmpty(workingDirectory)) {
			throw createIdentifiableException(
					"No working directory configured. Please configure one under Admin > Settings", null);
		}
		return workingDirectory;
	}

	/** Extracts the ID of the configured SAP connection. */
	/* package */ String getConfigurationId() {
		// The configuration ID is the selector part of the job parameter.
		return OptionRegistryBase.extractOptionNameAndSelector(jobDescriptor.getParameter()).getSecond();
	}

	/** Prepends the configuration ID prefix to the given message. */
	private String prependConfigurationId(String message) {
		return getConfigurationId() + ": " + message;
	}

	/** Creates a store exception including the configuration ID as identification. */
	private StorageException createIdentifiableException(String message, Throwable cause) {
		return new StorageException(prependConfigurationId(message), cause);
	}
}
