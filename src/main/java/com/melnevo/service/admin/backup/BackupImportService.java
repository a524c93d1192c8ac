package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.BackupImportSummary;
import com.melnevo.index.backup.BackupImportSummaryIndex;
import com.melnevo.index.backup.BackupReader;
import com.melnevo.index.backup.BackupReadingParameters;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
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

/** Allows importing of backups. */
@ASolmeRioService(id = "import-backup", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Allows to import a backup.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Redirects to backup page", description = "Imports the backup.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = BackupImportService.BACKUP_PARAMETER, description = "The backup data"),
		@ASolmeRioServiceParameterDoc(name = BackupImportService.BACKUP_PATH_PARAMETER, description = "The backup path"),
		@ASolmeRioServiceParameterDoc(name = BackupImportService.SKIP_PROJECT_CREATION, description = "Whether to skip the project creation and only import backup data into existing projects. Set to 'on' to enable."),
		@ASolmeRioServiceParameterDoc(name = BackupImportService.SKIP_PROJECT_VALIDATION, description = "Whether to skip the project validation on import. Set to 'on' to enable."),
		@ASolmeRioServiceParameterDoc(name = BackupImportService.REPAIR_EXTERNAL_RESULTS, description = "Whether to repair external analysis after importing them in case inconsistencies have been introduced. Set to 'on' to enable."),
		@ASolmeRioServiceParameterDoc(name = BackupImportService.FAIL_ON_ERROR, description = "Whether the service should throw an exception when backup import fails. Set to 'true' to enable.")
})
@AMelnevoServiceCriticalEvent(method = EHttpMethod.POST, message = "Backup import event")
public class BackupImportService extends SolmeRioServiceBase {

	/** The parameter name used to enter a backup file. */
	public static final String BACKUP_PARAMETER = "backup";

	/** The parameter name used to enter a backup file path. */
	public static final String BACKUP_PATH_PARAMETER = "backup-path";

	/**
	 * Parameter to indicate that projects should not be created and only backups
	 * for projects that already exist should be processed.
	 *
	 * @see BackupReadingParameters#setCreateProjects(boolean)
	 */
	public static final String SKIP_PROJECT_CREATION = "skip-project-creation";

	/**
	 * Parameter to indicate that an exception should be thrown if the import fails.
	 */
	public static final String FAIL_ON_ERROR = "fail-on-error";

	/**
	 * Parameter to indicate that the validation of imported projects can be skipped
	 * altogether.
	 *
	 * @see BackupReadingParameters#setSkipValidation(boolean)
	 */
	public static final String SKIP_PROJECT_VALIDATION = "skip-project-validation";

	/**
	 * Parameter to indicate that imported external results should be repaired.
	 *
	 * @see BackupReadingParameters#setRepairExternalResults(boolean)
	 */
	public static final String REPAIR_EXTERNAL_RESULTS = "repair-external-results";

	/**
	 * {@link BackupTargetFactory} to decide which kind of {@link IBackupTarget} to
	 * use.
	 */
	private final BackupTargetFactory backupTargetFactory = new BackupTargetFactory();

	/** Summary of this import. This is gradually filled during the process. */
	private BackupImportSummary backupSummary;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkGlobalPermission(EGlobalPermission.BACKUP);
		long now = DateUtils.getNow().getTime();
		backupSummary = new BackupImportSummary(now);
		BackupReadingParameters backupReadingParameters = createBackupReadingParameters(query);
		try {
			performBackupImport(query, backupReadingParameters);
			backupSummary.info("Import successful.");
		} catch (Throwable e) {
			getLogger().error(e.getMessage(), e);
			if (query.getBooleanParameter(FAIL_ON_ERROR)) {
				throw new InternalServiceException("Fatal error during backup import", e);
			}
			backupSummary.error("Fatal error during backup import: " + e.getMessage() + "\n"
					+ StringUtils.obtainStackTrace(e));
		}
		writeBackupSummary(now);
		return HttpResult.createRedirect("admin.html#backup?timestamp=" + now, getServiceInfo());
	}

	/** Performs the actual import. */
	private void performBackupImport(HttpQuery query, BackupReadingParameters backupReadingParameters)
			throws ServiceException, InternalServiceException {
		String backupPath = query.getStringParameter(BACKUP_PATH_PARAMETER);

		// either a path is explicitly given, or the current contents of the parameter
		// used in the file upload.
		if (!StringUtils.isEmpty(backupPath)) {
			importExplicitPath(backupPath, backupReadingParameters);
		} else {
			importUploadedFile(query, backupReadingParameters);
		}
	}

	/** Writes the backup summary. */
	private void writeBackupSummary(long timestamp) throws StorageException {
		BackupImportSummaryIndex backupImportSummaryIndex = openGlobalIndex(BackupImportSummaryIndex.class, null);
		backupImportSummaryIndex.setValue("" + timestamp, backupSummary);
	}

	/** Creates backup import parameters. */
	private BackupReadingParameters createBackupReadingParameters(HttpQuery query) throws StorageException {
		boolean skipProjectCreation = isCheckboxParameterSet(query, SKIP_PROJECT_CREATION);
		boolean skipProjectValidation = isCheckboxParameterSet(query, SKIP_PROJECT_VALIDATION);
		boolean repairExternalResults = isCheckboxParameterSet(query, REPAIR_EXTERNAL_RESULTS);
		String workingDirectory = MelnevoWorkingDirectoryOption
				.getWorkingDirectory(getServiceInfo().getRootStorageSystemProvider());

		BackupReadingParameters parameters = new BackupReadingParameters(
				getServiceInfo().getRootStorageSystemProvider(), getServiceInfo().getSpecificationLoader(),
				workingDirectory, getLogger());
		return parameters.setImportGlobalData(true).setCreateProjects(!skipProjectCreation)
				.setSkipValidation(skipProjectValidation).setRepairExternalResults(repairExternalResults);
	}

	/** Checks whether a given property is set to 'on' or have value of 'true'. */
	private static boolean isCheckboxParameterSet(HttpQuery query, String parameter) {
		return "on".equals(query.getStringParameter(parameter)) || query.getBooleanParameter(parameter);
	}

	/**
	 * Import a backup that is identified by an endpoint. Via the {@link BackupTargetFactory} an instance of a
	 * {@link IBackupTarget} is created that downloads the backup from this endpoint.
	 */
	private void importExplicitPath(String backupPath, BackupReadingParameters backupReadingParameters)
			throws ServiceException, InternalServiceException {
		IBackupTarget target;
		try {
			ExternalCredentialsIndex externalCredentialsIndex = openGlobalIndex(ExternalCredentialsIndex.class, null);
			target = backupTargetFactory.getTargetForUri(URI.create(backupPath), externalCredentialsIndex);
		} catch (IOException | StorageException e) {
			throw new InternalServiceException(e);
		}

		try (InputStream inputStream = target.getInputStream()) {
			BackupReader.importBackupData(inputStream, backupReadingParameters, backupSummary);
		} catch (IOException | TriggerCompilationException | ProjectConfigurationException | SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

	/** Imports an uploaded backup file. */
	private void importUploadedFile(HttpQuery query, BackupReadingParameters backupReadingParameters)
			throws ServiceException, InternalServiceException {
		for (LazyMultiPartContent backup : HttpRequestUtils.getMultipartDataForParameterName(BACKUP_PARAMETER, query)) {
			try (InputStream inputStream = backup.asStream()) {
				BackupReader.importBackupData(inputStream, backupReadingParameters, backupSummary);
			} catch (IOException | TriggerCompilationException | ProjectConfigurationException | SolmeRioException e) {
				throw new InternalServiceException(e);
			}
		}
	}
}
