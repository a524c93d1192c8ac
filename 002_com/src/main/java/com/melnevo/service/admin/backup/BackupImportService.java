/*
 * Imports a backup into this instance through a POST call, taking it either from a file path on
 * the server or from uploaded multipart content. process checks backup access and then picks the
 * source. A non-empty backup-path parameter wins and any upload is ignored; otherwise every
 * uploaded part named backup is imported. Both routes hand an open stream to performImport, which
 * runs BackupReader with global data enabled, and both wrap checked failures into
 * InternalServiceException. A successful call always answers with a redirect to the admin page.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.BackupReader;
import com.melnevo.index.backup.BackupReadingParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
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
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.filesystem.MarkableFileInputStream;
import org.solmerio.lib.commons.string.StringUtils;

@ASolmeRioService(id = "import-backup", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows to import a backup.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Redirects to backup page", description = "Imports the backup.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = BackupImportService.BACKUP_PARAMETER, description = "The backup data"),
		@ASolmeRioServiceParameterDoc(name = BackupImportService.BACKUP_PATH_PARAMETER, description = "The backup path") })
@AMelnevoServiceCriticalEvent(method = EHttpMethod.POST, message = "Backup import event")
public class BackupImportService extends SolmeRioServiceBase {

	/** The parameter holding the backup data. */
	public static final String BACKUP_PARAMETER = "backup";

	/** The parameter holding the path to a backup on the local system. */
	public static final String BACKUP_PATH_PARAMETER = "backup-path";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before any parameter is read, so a caller without backup access gets nothing
		// imported.
		getPermissions().checkBackupAccess();

		String explicitPath = query.getStringParameter(BACKUP_PATH_PARAMETER);

		if (!StringUtils.isEmpty(explicitPath)) {
			importExplicitPath(explicitPath);
		} else {
			importUploadedFile(query);
		}

		// Redirects to the users section of the admin page whichever source was used, including
		// when no upload part was present and nothing was imported.
		return HttpResult.createRedirect("admin.html#users/", getServiceInfo());
	}

	private void importExplicitPath(String explicitPath) throws ServiceException, InternalServiceException {
		// The file is opened straight from the given path and try-with-resources closes the stream
		// after the import. A missing file surfaces as an IOException, which becomes an
		// InternalServiceException.
		try (InputStream inputStream = new MarkableFileInputStream(
				new FileInputStream(new File(explicitPath)))) {
			performImport(inputStream);
		} catch (IOException | StorageException | TriggerCompilationException
				| ProjectConfigurationException exception) {
			throw new InternalServiceException(exception);
		}
	}

	private void importUploadedFile(HttpQuery query) throws ServiceException, InternalServiceException {
		// Parts are imported one after another. A failure in one part ends the loop, so parts
		// before it stay imported and later parts are skipped.
		for (LazyMultiPartContent backup : HttpRequestUtils
				.getMultipartDataForParameterName(BACKUP_PARAMETER, query)) {

			try (InputStream inputStream = backup.asStream()) {
				performImport(inputStream);
			} catch (IOException | StorageException | TriggerCompilationException
					| ProjectConfigurationException exception) {
				throw new InternalServiceException(exception);
			}
		}
	}

	private void performImport(InputStream inputStream) throws IOException, StorageException, ServiceException,
			TriggerCompilationException, ProjectConfigurationException {
		// Uses the same reading parameters as the global import trigger: the root storage,
		// specification loader and logger of this service, with global data import switched on.
		BackupReader.importBackupData(inputStream,
				new BackupReadingParameters(getServiceInfo().getRootStorageSystem(),
						getServiceInfo().getSpecificationLoader(), getLogger()).setImportGlobalData(true));
	}

}
