/*
 * Imports a backup ZIP that is either uploaded as multipart parts or read from a server path or S3
 * URI. Reading options come from checkbox-style parameters, and `BackupReader` performs the
 * import. Progress and errors go into a `BackupImportSummary` held in an instance field. `process`
 * creates that summary first, the import helpers append to it, and `writeBackupSummary` stores it
 * in the global summary index under the request timestamp. The client is then redirected to the
 * admin backup page with that same timestamp so the page can show the stored summary.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.BackupImportSummary;
import com.melnevo.index.backup.BackupImportSummaryIndex;
import com.melnevo.index.backup.BackupReader;
import com.melnevo.index.backup.BackupReadingParameters;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service allows uploading of a whole backup zip file which is then
 * imported.
 */
@ASolmeRioService(id = "import-backup", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows to import a backup.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Redirects to backup page", description = "Imports the backup.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = BackupImportService.BACKUP_PARAMETER, description = "The backup data"),
		@ASolmeRioServiceParameterDoc(name = BackupImportService.BACKUP_PATH_PARAMETER, description = "The backup path"),
		@ASolmeRioServiceParameterDoc(name = BackupImportService.SKIP_PROJECT_CREATION, description = "Whether to skip the project creation"
				+ " and only import backup data into existing projects. Set to 'on' to enable."),
		@ASolmeRioServiceParameterDoc(name = BackupImportService.SKIP_PROJECT_VALIDATION, description = "Whether to skip the project validation"
				+ " on import. Set to 'on' to enable."),
		@ASolmeRioServiceParameterDoc(name = BackupImportService.REPAIR_EXTERNAL_RESULTS, description = "Whether to repair external analysis"
				+ " after importing them in case inconsistencies have been introduced. Set to 'on' to enable."),
		@ASolmeRioServiceParameterDoc(name = BackupImportService.FAIL_ON_ERROR, description = "Whether the service should throw an"
						+ " exception when backup import fails. Set to 'true' to enable.") })
@AMelnevoServiceCriticalEvent(method = EHttpMethod.POST, message = "Backup import event")
public class BackupImportService extends SolmeRioServiceBase {

	/**
	 * The query parameter used to access the backup data.
	 */
	public static final String BACKUP_PARAMETER = "backup";

	/**
	 * The query parameter used to access the backup path as string
	 */
	public static final String BACKUP_PATH_PARAMETER = "backup-path";

	/**
	 * The query parameter used to decide whether to skip project creation and
	 * only import into existing projects
	 */
	public static final String SKIP_PROJECT_CREATION = "skip-project-creation";

	/**
	 * The query parameter used to decide whether to throw an exception on
	 * import failure
	 */
	public static final String FAIL_ON_ERROR = "fail-on-error";

	/**
	 * The query parameter used to decide whether to check for invalid project
	 * data on import
	 */
	public static final String SKIP_PROJECT_VALIDATION = "skip-project-validation";

	/**
	 * The query parameter used to decide whether to repair external results
	 * after importing them
	 */
	public static final String REPAIR_EXTERNAL_RESULTS = "repair-external-results";
	private final BackupTargetFactory backupTargetFactory = new BackupTargetFactory();
	// Shared between `process`, both import helpers and `writeBackupSummary`; it must be assigned
	// in `process` before any of them run.
	private BackupImportSummary backupSummary;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only users with global BACKUP permission may import, whatever the backup contains.
		getPermissions().checkGlobalPermission(EGlobalPermission.BACKUP);

		// One value serves as the summary's creation time, the index key and the redirect
		// parameter, which links the redirect to the stored summary.
		long now = DateUtils.getNow().getTime();
		backupSummary = new BackupImportSummary(now);

		// Built outside the try, so a `StorageException` while reading the working directory
		// propagates directly and is not recorded in the summary.
		BackupReadingParameters backupReadingParameters = createBackupReadingParameters(query);
		try {
			performBackupImport(query, backupReadingParameters);
			backupSummary.info("Import successful.");
		} catch (Throwable e) {
			getLogger().error(e.getMessage(), e);
			// Parsed only as a boolean, unlike the checkbox parameters. When set, the exception is
			// rethrown and the summary below is never written.
			if (query.getBooleanParameter(FAIL_ON_ERROR)) {
				throw new InternalServiceException("Fatal error during backup import", e);
			}
			// Without fail-on-error, the failure and its stack trace are recorded and the request
			// still continues to store the summary and redirect.
			backupSummary.error("Fatal error during backup import: " + e.getMessage() + "\n"
					+ StringUtils.obtainStackTrace(e));
		}

		writeBackupSummary(now);

		return HttpResult.createRedirect("admin.html#backup?timestamp=" + now, getServiceInfo());
	}

	/**
	 * Performs the actual import of the backup zip file.
	 */
	private void performBackupImport(HttpQuery query, BackupReadingParameters backupReadingParameters)
			throws ServiceException, InternalServiceException {

		String backupPath = query.getStringParameter(BACKUP_PATH_PARAMETER);
		// A non-empty path takes precedence, and any uploaded parts are then ignored.
		if (!StringUtils.isEmpty(backupPath)) {
			importExplicitPath(backupPath, backupReadingParameters);
		} else {
			importUploadedFile(query, backupReadingParameters);
		}
	}

	/**
	 * Writes the {@link #backupSummary} to the global
	 * {@link BackupImportSummaryIndex}.
	 */
	private void writeBackupSummary(long timestamp) throws StorageException {
		BackupImportSummaryIndex backupSummaryIndex = openGlobalIndex(BackupImportSummaryIndex.class, null);
		// The key is the timestamp as a decimal string, so a second import in the same millisecond
		// overwrites the earlier summary.
		backupSummaryIndex.setValue("" + timestamp, backupSummary);
	}

	private BackupReadingParameters createBackupReadingParameters(HttpQuery query) throws StorageException {
		boolean skipProjectCreation = isCheckboxParameterSet(query, SKIP_PROJECT_CREATION);
		boolean skipProjectValidation = isCheckboxParameterSet(query, SKIP_PROJECT_VALIDATION);
		boolean repairExternalResults = isCheckboxParameterSet(query, REPAIR_EXTERNAL_RESULTS);
		String workingDirectory = MelnevoWorkingDirectoryOption
				.getWorkingDirectory(getServiceInfo().getRootStorageSystemProvider());
		BackupReadingParameters parameters = new BackupReadingParameters(
				getServiceInfo().getRootStorageSystemProvider(), getServiceInfo().getSpecificationLoader(),
				workingDirectory, getLogger());
		// Global data is always imported; project creation is on unless the skip flag is set.
		return parameters.setImportGlobalData(true).setCreateProjects(!skipProjectCreation)
				.setSkipValidation(skipProjectValidation).setRepairExternalResults(repairExternalResults);
	}

	/**
	 * Checkboxes are sent as "on" and booleans can also be sent as "true" so we
	 * should accept both.
	 */
	private static boolean isCheckboxParameterSet(HttpQuery query, String parameter) {
		// Accepts both the HTML checkbox value `on` and a boolean such as `true`; any other value
		// counts as unset.
		return "on".equals(query.getStringParameter(parameter)) || query.getBooleanParameter(parameter);
	}

	private void importExplicitPath(String backupPath, BackupReadingParameters backupReadingParameters)
			throws ServiceException, InternalServiceException {
		// Resolve the backup target for the given path
		IBackupTarget target;
		try {
			ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class, null);
			// A path without a scheme, or with `file`, becomes a local-file target; `s3+http` and
			// `s3+https` become S3 targets.
			target = backupTargetFactory.getTargetForUri(URI.create(backupPath), optionIndex);
		} catch (IOException | StorageException e) {
			throw new InternalServiceException(e);
		}

		// Try-with-resources closes the target stream whether the import succeeds or fails.
		try (InputStream inputStream = target.getInputStream()) {
			BackupReader.importBackupData(inputStream, backupReadingParameters, backupSummary);
		} catch (IOException | TriggerCompilationException | ProjectConfigurationException | SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

	private void importUploadedFile(HttpQuery query, BackupReadingParameters backupReadingParameters)
			throws ServiceException, InternalServiceException {
		// Parts are imported one after another into the same summary; the first failing part
		// aborts all remaining parts.
		for (LazyMultiPartContent backup : HttpRequestUtils.getMultipartDataForParameterName(BACKUP_PARAMETER, query)) {
			try (InputStream inputStream = backup.asStream()) {
				BackupReader.importBackupData(inputStream, backupReadingParameters, backupSummary);
			} catch (IOException | TriggerCompilationException | ProjectConfigurationException | SolmeRioException e) {
				throw new InternalServiceException(e);
			}
		}
	}
}
