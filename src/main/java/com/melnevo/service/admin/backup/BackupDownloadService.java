/*
 * Builds a backup ZIP of global data and selected projects and either returns it as a download or
 * stores it at a given path. The project set comes from repeated query parameters plus an optional
 * JSON body. Permissions are checked before anything is written. BackupTargetFactory turns
 * backup-path into an IBackupTarget, BackupWriter streams the ZIP into it, and the target's local
 * file then decides what is sent back.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.AutoBackupTrigger;
import com.melnevo.index.backup.BackupWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.BufferedHttpResult;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Allows downloading backups from Melnevo. Optionally allows storing them
 * directly on the Melnevo server.
 */
@ASolmeRioService(id = "melnevo-backup.zip", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Allows downloading a Melnevo backup as a file or storing it on the Melnevo server.")
@ASolmeRioServiceMethodDocs({
		// GET is documented as doing the same as POST, and process accepts both methods through
		// one code path.
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The file as ZIP, or, if backup-path is provided, the server path to which it was saved.", description = "Behaves the same as POST. Kept for backwards compatibility."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The file as ZIP, or, if backup-path is provided, the server path to which it was saved.", description = "Initiates the backup. Project names may also be added as JSON string list in the body.") })
@ASolmeRioServiceParameterDocs({
		// Global data and projects are selected independently, and each one adds its own
		// permission check.
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET, EHttpMethod.POST }, name = BackupDownloadService.INCLUDE_GLOBAL_PARAMETER, description = "Selects whether to include global data in the project."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET, EHttpMethod.POST }, name = BackupDownloadService.INCLUDE_PROJECT_PARAMETER, description = "May occur multiple times to select the names of projects to include in the backup."),
		@ASolmeRioServiceParameterDoc(name = "backup-path", description = "The backup path. If this is set, the backup is stored on the server without being sent to the client.")
})
public class BackupDownloadService extends SolmeRioServiceBase {

	/** Parameter to include global data in the backup. */
	public static final String INCLUDE_GLOBAL_PARAMETER = "include-global";

	/** Multiple project names to include in the backup. */
	public static final String INCLUDE_PROJECT_PARAMETER = "include-project";

	/** {@link BackupTargetFactory} to choose the correct {@link IBackupTarget}. */
	private final BackupTargetFactory backupTargetFactory = new BackupTargetFactory();

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Only GET and POST are accepted, and both are handled the same way from here on.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.POST);
		boolean includeGlobalData = query.getBooleanParameter(INCLUDE_GLOBAL_PARAMETER);
		Set<String> includedProjects = getIncludedProjects(query);
		// Runs before any target is opened, so a missing permission stops the request before a
		// file or remote object is created.
		checkPermissions(includeGlobalData, includedProjects);
		try {
			String backupPath = query.getStringParameter("backup-path", "");
			// A server-side backup that selects neither global data nor any project still requires
			// the global BACKUP permission, because checkPermissions would otherwise check nothing
			// at all for such a request.
			if (!StringUtils.isEmpty(backupPath) && !includeGlobalData && includedProjects.isEmpty()) {
				getPermissions().checkGlobalPermission(EGlobalPermission.BACKUP);
			}

			// The credentials index is handed to the factory, which passes it to S3 targets only;
			// file targets ignore it.
			ExternalCredentialsIndex externalCredentialsIndex = openGlobalIndex(ExternalCredentialsIndex.class, null);
			// An empty backup-path parses to a URI without a scheme, so the factory takes its file
			// branch with an empty path.
			IBackupTarget sink = backupTargetFactory.getTargetForUri(new URI(backupPath), externalCredentialsIndex);

			OutputStream outputFileStream = sink.getOutputStream();
			// Writes the whole ZIP into the sink's stream before any response is built, so the
			// download branch below reads a complete file.
			BackupWriter.writeBackupZip(getServiceInfo().getRootStorageSystemProvider(), outputFileStream,
					includeGlobalData, includedProjects, getServiceInfo().getLockProvider());

			// If a backup path is set, then do not produce the zipfile and simply
			// serialize the path it was written to (a local file gets the ".zip" suffix)
			if (!StringUtils.isEmpty(backupPath)) {
				// When the sink wrote a local file, its actual path is reported; otherwise, as
				// with an S3 target, the path given by the caller is echoed back.
				return serializeObjectToHttp(sink.getLocalFile().map(File::getPath).orElse(backupPath), query);
			}

			// otherwise, we have saved the zipfile locally, so we will read it and return
			// it for download
			Optional<File> outputFile = sink.getLocalFile();
			// This branch relies on the sink from an empty backup-path having a local file,
			// because the Optional is read without a check.
			BufferedInputStream inputFileStream = new BufferedInputStream(new FileInputStream(outputFile.get()));
			return createResultWithoutLocalCopy(includeGlobalData, includedProjects, inputFileStream, outputFile.get());
		} catch (IOException | URISyntaxException e) {
			// Both I/O failures while writing and a backup-path that is not a valid URI are
			// reported as internal service errors.
			throw new InternalServiceException(e);
		}
	}

	/** Checks the necessary permissions for the current user. */
	private void checkPermissions(boolean includeGlobalData, Set<String> includedProjects)
			throws UnauthorizedException, StorageException {
		// Global data needs the global BACKUP permission, while each project needs BACKUP_DATA on
		// that project. The first failing check throws and ends the request.
		if (includeGlobalData) {
			getPermissions().checkGlobalPermission(EGlobalPermission.BACKUP);
		}
		for (String project : includedProjects) {
			getPermissions().checkProjectPermission(project, EProjectPermission.BACKUP_DATA);
		}
	}

	/** Creates the returned file-on-the-fly result. */
	private static HttpResult createResultWithoutLocalCopy(boolean includeGlobalData, Set<String> includedProjects,
			BufferedInputStream bis, File backupFile) {
		// Uses the same timestamp format as automatic backups, so downloaded file names follow the
		// same date pattern.
		String date = AutoBackupTrigger.getTimestampFormat().format(DateUtils.getNow());

		// In single project backups use the project name instead of the generic
		// "melnevo".
		String prefix = "melnevo";
		// For example, include-project=foo alone without include-global gives the name
		// foo-backup_<date>, while two projects, or one project plus global data, keep the prefix
		// melnevo.
		if (includedProjects.size() == 1 && !includeGlobalData) {
			prefix = CollectionUtils.getAny(includedProjects);
		}

		String name = prefix + "-backup_" + date;

		boolean persistent = true;
		// The result streams the backup file that was written above, so the ZIP is not buffered
		// into memory a second time.
		HttpResult result = new BufferedHttpResult(EMimeType.ZIP, bis, backupFile, persistent);
		// Sets the download file name from the prefix and timestamp, with the zip extension.
		result.addFileDownloadHeader(name, "zip");
		return result;
	}

	/** Extracts the list of projects to include in the backup. */
	private static Set<String> getIncludedProjects(HttpQuery query) throws BadRequestException {
		// Holds every value of a repeated include-project parameter, or null when the parameter is
		// absent.
		String[] projectParameterValues = query.getParameters().get(INCLUDE_PROJECT_PARAMETER);
		// A set merges names given both as parameters and in the body; for example,
		// include-project=a with a body of ["a","b"] yields {a, b}.
		Set<String> includedProjects = new HashSet<>();
		if (projectParameterValues != null) {
			includedProjects.addAll(Arrays.asList(projectParameterValues));
		}
		// A non-empty body must be a JSON array of strings, and anything else is rejected as a bad
		// request rather than ignored.
		if (!StringUtils.isEmpty(query.getContent())) {
			try {
				includedProjects.addAll(Arrays.asList(JsonUtils.deserializeFromJson(query.getContent(), String[].class)));
			} catch (SolmeRioException e) {
				throw new BadRequestException("Invalid JSON payload: " + e.getMessage(), e);
			}
		}
		// An empty set means no project data is selected, which leaves global data as the only
		// possible content.
		return includedProjects;
	}

}
