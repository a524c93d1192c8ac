/*
 * Builds a backup ZIP of global data and selected projects and either returns it as a download or
 * writes it to a server location named by a file or S3 URI. `process` accepts GET and POST the
 * same way. It collects the project names from repeated parameters and a JSON body, then checks
 * permissions before any data is written. It then asks `BackupTargetFactory` for a target and has
 * `BackupWriter` stream the ZIP into that target's output stream. With a backup path the response
 * only echoes that path; without one, the file just written is read back and served as the
 * download.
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
import org.solmerio.engine.index.option.ServerOptionIndex;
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

/** Triggers the download of an entire Melnevo backup. */
@ASolmeRioService(id = "melnevo-backup.zip", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows downloading a Melnevo backup as"
		+ " a file or storing it on the Melnevo server.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The file as ZIP, or, if backup-path is provided, the server path to which it was saved.", description = "Behaves the same as POST. Kept for backwards compatibility."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The file as ZIP, or, if backup-path is provided, the server path to which it was saved.", description = "Initiates the backup. Project names may also be added as JSON string list in the body.") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET,
				EHttpMethod.POST }, name = BackupDownloadService.INCLUDE_GLOBAL_PARAMETER, description = "Selects whether to include global data in the project."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET,
				EHttpMethod.POST }, name = BackupDownloadService.INCLUDE_PROJECT_PARAMETER, description = "May occur multiple times to select the names of projects to include in the backup."),
		@ASolmeRioServiceParameterDoc(name = BackupImportService.BACKUP_PATH_PARAMETER, description = "The backup path. If this is set, the backup is stored on the server without being sent to the client.") })
public class BackupDownloadService extends SolmeRioServiceBase {

	/** The parameter selecting whether to include global data. */
	public static final String INCLUDE_GLOBAL_PARAMETER = "include-global";

	/** The parameter selecting the names of projects to include. */
	public static final String INCLUDE_PROJECT_PARAMETER = "include-project";

	// Maps the backup-path URI to a target by its scheme. The empty default path parses to a URI
	// with no scheme, so it always yields a local-file target.
	private final BackupTargetFactory backupTargetFactory = new BackupTargetFactory();

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {

		query.checkMethod(EHttpMethod.GET, EHttpMethod.POST);

		// Global data and the project list are independent, so a request may select either, both
		// or neither.
		boolean includeGlobalData = query.getBooleanParameter(INCLUDE_GLOBAL_PARAMETER);
		// Duplicates between the parameter values and the body collapse, because the names are
		// gathered into a set.
		Set<String> includedProjects = getIncludedProjects(query);
		// With no global data and no projects selected, only a server backup path is checked below.
		checkPermissions(includeGlobalData, includedProjects);

		try {
			String backupPath = query.getStringParameter(BackupImportService.BACKUP_PATH_PARAMETER, "");
			// `checkPermissions` only checks what is selected, so an empty selection would pass it
			// with no check at all. This line makes writing to a server path still require the
			// global BACKUP permission.
			if (!StringUtils.isEmpty(backupPath) && !includeGlobalData && includedProjects.isEmpty()) {
				getPermissions().checkGlobalPermission(EGlobalPermission.BACKUP);
			}
			// The option index is passed to the factory because the S3 target is built from it;
			// local-file targets ignore it.
			ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class, null);
			// A malformed path throws `URISyntaxException`, and an unsupported scheme throws
			// `IOException`. Both end up as an internal service error in the catch below.
			IBackupTarget sink = backupTargetFactory.getTargetForUri(new URI(backupPath), optionIndex);

			OutputStream outputFileStream = sink.getOutputStream();
			// The whole ZIP is written before any response is built, so a failure here returns an
			// error and never a partial download.
			BackupWriter.writeBackupZip(getServiceInfo().getRootStorageSystemProvider(), outputFileStream,
					includeGlobalData, includedProjects, getServiceInfo().getLockProvider());

			// When a server path was given, the client gets back only the serialized path and not
			// the backup data.
			if (!StringUtils.isEmpty(backupPath)) {
				return serializeObjectToHttp(backupPath, query);
			}

			// Only reached with an empty path, where the factory returned a local-file target. Its
			// local file is the one that `BackupWriter` just filled.
			Optional<File> outputFile = sink.getLocalFile();
			BufferedInputStream inputFileStream = new BufferedInputStream(new FileInputStream(outputFile.get()));
			return createResultWithoutLocalCopy(includeGlobalData, includedProjects, inputFileStream, outputFile.get());
		} catch (IOException | URISyntaxException e) {
			throw new InternalServiceException(e);
		}
	}

	/** Verifies the permissions for exporting all the parts of the backup. */
	private void checkPermissions(boolean includeGlobalData, Set<String> includedProjects)
			throws UnauthorizedException, StorageException {
		// Global BACKUP permission is required only when global data is requested.
		if (includeGlobalData) {
			getPermissions().checkGlobalPermission(EGlobalPermission.BACKUP);
		}
		for (String project : includedProjects) {
			// Each project is checked on its own; the first project that is not permitted throws
			// and stops the request before anything is written.
			getPermissions().checkProjectPermission(project, EProjectPermission.BACKUP_DATA);
		}
	}

	/**
	 * Creates a {@link BufferedHttpResult} serving the given backup stream as
	 * ZIP download without creating a local backup copy on the server.
	 */
	private static HttpResult createResultWithoutLocalCopy(boolean includeGlobalData, Set<String> includedProjects,
			BufferedInputStream bis, File backupFile) {
		// Uses the same timestamp format as automatic backups, so manual and automatic backup file
		// names look alike.
		String date = AutoBackupTrigger.getTimestampFormat().format(DateUtils.getNow());
		String prefix = "melnevo";
		// Example: only project "foo" without global data gives "foo-backup_<date>". Every other
		// selection gives "melnevo-backup_<date>".
		if (includedProjects.size() == 1 && !includeGlobalData) {
			// A single project without global data names the file after that project; `getAny` on
			// a one-element set returns that element.
			prefix = CollectionUtils.getAny(includedProjects);
		}
		String name = prefix + "-backup_" + date;

		HttpResult result = new BufferedHttpResult(EMimeType.ZIP, bis, backupFile, true);
		// Sets the download file name with a `zip` extension, for example `foo-backup_<date>.zip`.
		result.addFileDownloadHeader(name, "zip");
		return result;
	}

	/**
	 * Returns the included project names extracted from the
	 * {@link #INCLUDE_PROJECT_PARAMETER} parameter values and the content (if
	 * given). The latter acts like it is an additional request parameter
	 * consisting of a JSON string list of project names.
	 */
	private static Set<String> getIncludedProjects(HttpQuery query) throws BadRequestException {
		String[] projectParameterValues = query.getParameters().get(INCLUDE_PROJECT_PARAMETER);
		Set<String> includedProjects = new HashSet<>();
		// The parameter map has no entry when the parameter is absent, hence the null check.
		if (projectParameterValues != null) {
			includedProjects.addAll(Arrays.asList(projectParameterValues));
		}

		// The body is optional and must be a JSON array of strings. For example,
		// `?include-project=a&include-project=b` with body `["b","c"]` yields `{a, b, c}`.
		if (!StringUtils.isEmpty(query.getContent())) {
			try {
				includedProjects.addAll(Arrays.asList(JsonUtils.deserializeFromJson(query.getContent(), String[].class)));
			} catch (SolmeRioException e) {
				// Malformed JSON is reported as a client error and not as an internal failure.
				throw new BadRequestException("Invalid JSON payload: " + e.getMessage(), e);
			}
		}

		return includedProjects;
	}

}
