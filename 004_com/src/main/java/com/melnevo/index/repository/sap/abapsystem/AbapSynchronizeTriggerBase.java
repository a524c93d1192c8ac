package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.AbapGitImporter;
import com.melnevo.index.gitbridge.abap.AbapGitImporterUtils;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.errors.LockFailedException;

/** Triggers downloading ABAP code and inserting into current ABAP git repository. */
public abstract class AbapSynchronizeTriggerBase extends OptionScheduledTriggerBase {

	/** ABAP code is temporary stored in this subfolder */
	private static final String WORKING_DIR = "working";

	/** ABAP git repository can be found in this subfolder */
	private static final String GIT_DIR = "git";

	/** ABAP code Zip's with expansion .zip are archived/moved to this directory */
	private static final String ARCHIVE_DIR = "archive";

	private static final DateTimeFormatter ZIP_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmssSSS");

	private static final String FILENAME_FORMAT = "abap_export_%s_%s_%s.zip";

	private static final String ABAP_REPOSTIRY_ACCOUNT_CREDENTIALS = "ABAP Repositories";

	private AbapSystemDescription abapSystemDescription;

	private String exportHistoryId;

	private ServerOptionIndex serverOptionIndex;

	/** Either creates a full export or an incremental export by passing the last modification timestamp to the Melnevo ABAP plugin */
	protected abstract boolean isFullSynchronization();

	@Override
	public void execute() throws StorageException {
		// These fields are reset on every run and must be set before any helper runs, because
		// buildRepositoryLocation reads the working directory through serverOptionIndex.
		abapSystemDescription = (AbapSystemDescription) getTriggeringOption(AbapSystemDescription.class);
		serverOptionIndex = (ServerOptionIndex) IndexUtils.getGlobalPartition(rootStorageSystemProvider)
				.openGlobalIndex(ServerOptionIndex.class, null);
		// The export history key comes from the configuration's base folder, so the key stays the
		// same across runs of the same configuration.
		exportHistoryId = RepositoryIdentifierUtil.getRepositoryIdentifier(buildRepositoryLocation(""),
				getConfigurationId());

		// The incremental run gets one fallback: on a GitBridgeException it retries once as a full
		// update. A second failure, or any failure of a full run, becomes a StorageException
		// carrying the configuration ID.
		try {
			executeUpdate(isFullSynchronization());
			return;
		} catch (GitBridgeException e) {
			GitBridgeException currentException = e;

			if (!isFullSynchronization()) {
				try {
					getLogger().warn("Error during incremental update of ABAP repository at '"
							+ buildRepositoryLocation("")
							+ "'. Trying to synchronoize repoisotry by requesting a full update.", currentException);
					// Moves the oldest pending export out of the working directory before the
					// retry, so the full export is not imported after it. The file is archived if
					// archiving is enabled and deleted otherwise.
					archiveOldestZip();
					// isFullSynchronization() still returns false during this retry, so the
					// fetched zip gets the incr suffix and is archived under the incremental rule.
					executeUpdate(true);
					return;
				} catch (GitBridgeException eRetry) {
					// this is the second (and last) try, hence we just store the exception and fail in the block outside the if clause
					currentException = eRetry;
				}
			}

			throw createIdentifiableException("Unable to synchronize ABAP repository at '"
					+ buildRepositoryLocation("") + "' with full update.", currentException);
		}
	}

	private void executeUpdate(boolean doFullSynchronization) throws StorageException, GitBridgeException {
		CanonicalFile zipFile = fetchUpdateFromSapSystem(doFullSynchronization);
		if (zipFile == null) {
			getLogger().info(prependConfigurationId("No ABAP code changes to update."));
		} else {
			// Imports every zip in the working directory, not only the one just fetched. Leftovers
			// from an earlier run that failed or hit a lock are picked up here, but only in a run
			// that fetched new content.
			updateRepository();
		}
	}

	private CanonicalFile fetchUpdateFromSapSystem(boolean fullSnychronization) throws StorageException {
		byte[] zipContent;
		try {
			GlobalSapSystemConnectionOption globalSapOption = (GlobalSapSystemConnectionOption) ServerOptionRegistry
					.getInstance().getServerOption("sap.abap.global",
							GlobalSapSystemConnectionOption.class, serverOptionIndex);
			IncrementalAbapSourceRetriever sourceExtractor = new IncrementalAbapSourceRetriever(getConfigurationId(),
					abapSystemDescription, globalSapOption, exportHistoryId, fullSnychronization);
			zipContent = sourceExtractor.getZipContent();
		} catch (RepositoryException e) {
			throw createIdentifiableException(
					"Error during fetching ABAP source code for system " + jobDescriptor.getParameter(), e);
		}

		// A null or empty response means the SAP system reported no changes, and nothing is
		// written.
		if (zipContent == null || zipContent.length == 0) {
			return null;
		}

		return saveWorkingFile(zipContent);
	}

	private void updateRepository() throws StorageException, GitBridgeException {

		CanonicalFile repositoryLocation = buildRepositoryLocation(GIT_DIR);
		// Checked before the importer opens the location, so this reflects the state before this
		// run and credentials are generated only for a repository created now.
		boolean isNewRepository = !repositoryLocation.exists();

		try (AbapGitImporter abapGitImporter = new AbapGitImporter(repositoryLocation, "nomail.com", 180, false)) {

			List<CanonicalFile> workingFiles = AbapGitImporterUtils
					.getSortedExportZips(buildRepositoryLocation(WORKING_DIR));

			// archiveOldestZip treats the first entry of this list as the oldest, so zips are
			// imported in that same order.
			for (CanonicalFile zipFile : workingFiles) {
				boolean modified = abapGitImporter.updateRepository(zipFile);

				// When a full synchronization consisting of multiple .zip files is performed,
				// we should only archive such zip files which actually contain any ABAP file.
				// A full synchronization always extracts all files, even if no changes were made,
				// resulting in a large export of .zip files that do not contain any import
				// relevant information.
				archiveOrDeleteZipFile(zipFile, modified);
			}
		} catch (JGitInternalException e) {
			// if the repository is locked, an exception is thrown but the error can safely be ignored, since this
			// just means, that another instance in Melnevo is accessing the same git repository, which can easily
			// happen in case an instance of Melnevo runs on multiple files. This warning can be ignored, if you have
			// only one active instance of Melnevo or if you can make sure, that this ABAP connection is active only
			// in one of those Melnevo instances.
			if (e.getCause() instanceof LockFailedException) {
				// Returns without an exception: unprocessed zips stay in the working directory for
				// the next run, and the credentials step below still runs.
				getLogger().warn("Can't perform update of ABAP sources for SAP system configuration "
						+ getConfigurationId() + " since the Git repository at " + repositoryLocation + " is currently locked. "
						+ "The most likely reason is a second active instance of Melnevo which is accessing the "
						+ "same Git repository location. You may consider to configure the SAP system connection only "
						+ "in one instance or use seperate working directories in for the two Melnevo instances.", e);
			} else {
				throw createIdentifiableException("Unexpected interal JGit error when updating Git repository "
						+ "for ABAP sources.", e);
			}
		} catch (IOException e) {
			// Wrapping as GitBridgeException lets execute apply its full-update fallback to I/O
			// failures of the importer too.
			throw new GitBridgeException(e);
		}

		if (isNewRepository && !isAbapAccountCredentialsExisting()) {
			generateAccountCredentials(repositoryLocation);
		}
	}

	private void generateAccountCredentials(CanonicalFile repositoryLocation) throws StorageException {
		// Hide some of the absolute path from the user
		// TODO now that there are multiple ABAP connectors, we should not use the working directory here anymore
		//    but allow the user to set the URI correct
		// The repository sits at <working dir>/sap.abap.system/<config id>/git, so two parents up
		// is the sap.abap.system folder shared by all configurations.
		CanonicalFile sapAbapSytemDir = repositoryLocation.getParentFile().getParentFile();
		openExternalCredentialsIndex().setExternalCredentials(new ExternalCredentials(ABAP_REPOSTIRY_ACCOUNT_CREDENTIALS,
				sapAbapSytemDir.toPath().toUri().toString(), "", ""));
	}

	private boolean isAbapAccountCredentialsExisting() throws StorageException {
		AccountCredentialsOption option = openExternalCredentialsIndex()
				.getAccountCredentials(ABAP_REPOSTIRY_ACCOUNT_CREDENTIALS);

		// An option with an empty URL counts as missing and is overwritten.
		return option != null && !StringUtils.isEmpty(option.url);
	}

	private ExternalCredentialsIndex openExternalCredentialsIndex() throws StorageException {
		return IndexUtils.getGlobalPartition(rootStorageSystemProvider).openGlobalIndex(ExternalCredentialsIndex.class,
				null);
	}

	private void archiveOldestZip() throws StorageException {
		try {
			Optional<CanonicalFile> oldestZip = AbapGitImporterUtils
					.getSortedExportZips(buildRepositoryLocation(WORKING_DIR)).stream().findFirst();
			if (oldestZip.isPresent()) {
				archiveOrDeleteZipFile(oldestZip.get(), true);
			}
		} catch (IOException e) {
			throw new StorageException("Could not archive oldest zip from working directory", e);
		}
	}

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

	private boolean shouldBeArchived(boolean modified) {
		if (!abapSystemDescription.enableArchive) {
			return false;
		}
		// If an export was triggered by a full synchronization, the file should only be archived when the repo was
		// updated. This means that all full synchronizations leading to no changes in the repository (from that point
		// back in time) will not be saved in the archive.
		if (isFullSynchronization() && !modified) {
			return false;
		}
		return true;
	}

	private CanonicalFile saveWorkingFile(byte[] zipContent) throws StorageException {
		CanonicalFile zipFile = null;
		String fileName = createZipFileName(isFullSynchronization(), exportHistoryId, LocalDateTime.now());

		try {
			zipFile = new CanonicalFile(buildRepositoryLocation(WORKING_DIR), fileName);
			FileSystemUtils.writeFileBinary(zipFile, zipContent);
		} catch (StorageException | IOException e) {
			throw createIdentifiableException("Unable to write temporary Zip file " + fileName, e);
		}

		return zipFile;
	}

	/** Name is based on following pattern: <br>
	 * <code>abap_export_&lt;Key&gt;_&lt;TimeStamp&gt;_full/incr.zip</code> */
	/* package */ static String createZipFileName(boolean isFullSync, String exportHistoryId, LocalDateTime time) {
		String suffix = "incr";
		if (isFullSync) {
			suffix = "full";
		}
		// The timestamp has 18 characters (8 date digits, a dash, 9 time digits down to
		// milliseconds) and starts with the year, so names with the same key sort by creation
		// time.
		return String.format(FILENAME_FORMAT, exportHistoryId, ZIP_TIMESTAMP_FORMATTER.format(time), suffix);
	}

	private CanonicalFile buildRepositoryLocation(String subPath) throws StorageException {
		// Layout is <working dir>/sap.abap.system/<config id>/<subPath>. An empty subPath gives
		// the configuration's base folder.
		String repositoryPathname = getWorkingDirectory() + "/" + "sap.abap.system"
				+ "/" + getConfigurationId() + "/" + subPath;
		try {
			return new CanonicalFile(repositoryPathname);
		} catch (IOException e) {
			throw createIdentifiableException("Cannot access repository location at '" + repositoryPathname + "'", e);
		}
	}

	private String getWorkingDirectory() throws StorageException {
		MelnevoWorkingDirectoryOption workingDirectoryOption = (MelnevoWorkingDirectoryOption) ServerOptionRegistry
				.getInstance().getServerOption("ts.working.directory",
						MelnevoWorkingDirectoryOption.class, serverOptionIndex);
		String workingDirectory = workingDirectoryOption.workingDirectory;
		if (StringUtils.isEmpty(workingDirectory)) {
			throw createIdentifiableException(
					"No working directory configured. Please configure one under Admin > Settings", null);
		}
		return workingDirectory;
	}

	/** The job descriptor's parameter is of the form "&lt;global option name&gt;#&lt;config id&gt;". E.g. the job
	 * descriptor for the trigger belonging to the following configuration has the parameter
	 * "sap.abap.system#"socialmedia"":
	 * 
	 * <pre>
	 * sap {
	 *   "socialmedia" {
	 *     abap {
	 *       ...
	 *     }
	 *   }
	 * }
	 * </pre>
	 * 
	 * This method extracts the <code>&lt;config id&gt;</code> from the parameter */
	private String getConfigurationId() {
		// For the parameter "sap.abap.system#socialmedia" this returns the part after '#'.
		return OptionRegistryBase.extractOptionNameAndSelector(jobDescriptor.getParameter()).getSecond();
	}

	private String prependConfigurationId(String message) {
		return getConfigurationId() + ": " + message;
	}

	/** Creates a exception where the configuration ID caused the failure is contained in the exception message */
	private StorageException createIdentifiableException(String message, Throwable cause) {
		return new StorageException(prependConfigurationId(message), cause);
	}
}
