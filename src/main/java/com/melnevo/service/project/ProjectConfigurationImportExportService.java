/*
 * Handles project configurations. GET exports one project's configuration as a versioned download,
 * and POST creates projects from every uploaded file. Each uploaded part is sorted by its first
 * four bytes: a zip signature sends it to backup import, and anything else is parsed as
 * configuration XML. Export needs edit permission on the named project, and import needs the
 * global permission to create projects.
 */
package com.melnevo.service.project;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.backup.BackupReader;
import com.melnevo.index.backup.BackupReadingParameters;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Service for importing/exporting project configurations. */
@ASolmeRioService(id = "project-configuration-export", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for importing/exporting project configurations.")
@ASolmeRioServiceMethodDocs({ @ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The project configuration as a download.", description = "Downloads the project configuration with the name given after the slash."),
							@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Redirects to the projects page.", description = "Adds the uploaded project configuration or project from backup.") })
@AMelnevoServiceCriticalEvent(method = EHttpMethod.POST, message = "Project import event")
public class ProjectConfigurationImportExportService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// No permission is checked here, because each handler checks the permission its own
		// operation needs.
		switch (query.getMethod()) {
		case GET:
			return exportProjectConfiguration(query);
		case POST:
			return importProjectConfiguration(query);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Extracts the project configuration from the request and creates the project.
	 */
	public HttpResult importProjectConfiguration(HttpQuery query) throws StorageException, ServiceException {
		List<LazyMultiPartContent> allData = HttpRequestUtils.getMultipartDataForParameterName("projectConfiguration",
				query);
		// The permission is checked once for the whole upload, not for each part.
		getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);

		// Parts are imported in order. An exception stops the loop, and projects created from
		// earlier parts remain.
		for (LazyMultiPartContent multiPartContent : allData) {
			try (InputStream inputStream = multiPartContent.asStream()) {
				// A mark limit of 10 covers the 4 bytes read next, so reset rewinds the stream to
				// the first byte before the real import reads it.
				inputStream.mark(10);
				byte[] firstBytes = new byte[4];
				FileSystemUtils.safeRead(inputStream, firstBytes);
				inputStream.reset();

				// A zip archive starts with the local file header signature 0x50 0x4B 0x03 0x04,
				// and such input is treated as a backup. All other input goes to the XML path.
				if (ByteArrayUtils.startsWithZipMagicBytes(firstBytes)) {
					importFromBackupFile(inputStream);
				} else {
					// The XML path reads the whole part into memory before parsing it.
					importFromConfigXml(FileSystemUtils.readStreamBinary(inputStream));
				}
			} catch (IOException e) {
				// Try-with-resources closes each part's stream, including when an import fails.
				throw new InternalServiceException("Failed to process multipart data!", e);
			}
		}
		return redirectIfInteractive(query, "project.html#projects");
	}

	private void importFromBackupFile(InputStream inputStream) throws ServiceException {
		try {
			String workingDirectory = MelnevoWorkingDirectoryOption
					.getWorkingDirectory(getServiceInfo().getRootStorageSystemProvider());
			// The backup reader gets the root storage provider, the specification loader, the
			// resolved working directory and the service logger.
			BackupReadingParameters backupParameters = new BackupReadingParameters(
					getServiceInfo().getRootStorageSystemProvider(),
					getServiceInfo().getSpecificationLoader(),
					workingDirectory, getLogger());
			BackupReader.importBackupData(inputStream, backupParameters);
		} catch (IOException | TriggerCompilationException | ProjectConfigurationException | SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

	private void importFromConfigXml(byte[] data) throws InternalServiceException, StorageException {
		try {
			// The XML is read against the current project configuration version.
			ProjectConfiguration projectConfiguration = MelnevoVersionContainer.fromXml(data,
					ProjectConfiguration.class,
					EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");
			ProjectCreator projectCreator = new ProjectCreator(getServiceInfo().getRootStorageSystemProvider(),
					getServiceInfo().getSpecificationLoader(),
					Optional.of(getUser().getUsername()),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);
			projectCreator.createProject(projectConfiguration);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			throw new InternalServiceException("Error creating project: " + e.getMessage(), e);
		}
	}

	/** Exports a project configuration. */
	public HttpResult exportProjectConfiguration(HttpQuery query) throws StorageException, UnauthorizedException {
		// A target such as demo.tsproject names the project demo.
		String projectName = StringUtils.stripSuffix(query.getTarget(), ".tsproject");
		// The edit permission is checked before the project's storage system is opened.
		getPermissions().checkProjectPermission(projectName, EProjectPermission.EDIT);
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils
				.getProjectConfiguration(getServiceInfo().getRootStorageSystemProvider()
						.openStorageSystem(projectName));
		HttpResult result = MelnevoVersionContainer.toHttpResult(projectConfiguration,
				EProjectConfigurationVersion.CURRENT_VERSION);
		// The download uses the tsproject extension, which matches the suffix stripped from the
		// target above.
		result.addFileDownloadHeader(projectName, "tsproject");
		return result;
	}
}
