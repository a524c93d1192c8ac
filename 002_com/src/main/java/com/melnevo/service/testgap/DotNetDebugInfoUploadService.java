/*
 * Handles .NET symbol files: a POST uploads PDB or MDB files for a program version, and a DELETE
 * removes a version. An upload requires the version, "t" and filename parameters.
 * storeProgramVersion records a timestamp for the version, and that returned timestamp becomes a
 * commit on the default branch. collectMappings writes each uploaded part into a temporary
 * directory under its supplied file name and passes the files to MethodMappingUtils. The log
 * messages from that step are returned as plain text. Deletion removes the version from the same
 * "dot-net-program-versions" index.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.dotnet.MethodMappingUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.SelfDeletingTempDirectory;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for handling the upload of .NET program database files. From those files, we extract method mappings that
 * are stored for the given program version.
 */
@ASolmeRioService(id = DotNetDebugInfoUploadService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for importing method mapping information from PDB or MDB files.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Uploads PDB or MDB files for analysis.", returnValue = "success"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, description = "Deletes a program version.", returnValue = "success") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", methods = EHttpMethod.POST, required = true),
		@ASolmeRioServiceParameterDoc(name = DotNetDebugInfoUploadService.VERSION_PARAMETER_NAME, methods = { EHttpMethod.POST,
				EHttpMethod.DELETE }, required = true, description = "Contains the program version to which the uploaded mappings belong."),
		@ASolmeRioServiceParameterDoc(name = DotNetDebugInfoUploadService.UPLOADED_FILE_PARAMETER_NAME, required = true, methods = EHttpMethod.POST, description = "Multipart form data parameter that may contain any number of symbol files of the specified type to be analyzed for method mappings"),
		@ASolmeRioServiceParameterDoc(name = DotNetDebugInfoUploadService.NAME_OF_UPLOADED_FILE_PARAMETER_NAME, required = true, methods = EHttpMethod.POST, description = "For each uploaded file, one instance of this parameter must be given and must contain the exact file name of that file. This is used to extract the assembly name.") })
public class DotNetDebugInfoUploadService extends SolmeRioServiceBase {

	/** Service name. */
	public static final String SERVICE_NAME = "dotnet-debug-info-upload";

	/** Name of version parameter */
	public static final String VERSION_PARAMETER_NAME = "version";

	/** Name of file parameter */
	public static final String UPLOADED_FILE_PARAMETER_NAME = "file";

	/** Name of parameter that contains the file name of the uploaded file */
	public static final String NAME_OF_UPLOADED_FILE_PARAMETER_NAME = "filename";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only POST and DELETE are dispatched. Every other HTTP method fails with
		// MethodNotSupportedException.
		switch (query.getMethod()) {
		case POST:
			return processUpload(query);
		case DELETE:
			return processRemoval(query);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	// Deletion needs only the version parameter; "t" and any files are ignored.
	private HttpResult processRemoval(HttpQuery query) throws StorageException, BadRequestException {
		query.requireParameter(VERSION_PARAMETER_NAME);
		DotNetVersionIndex versionIndex = openIndexInProject("dot-net-program-versions", DotNetVersionIndex.class,
				null);
		String version = query.getStringParameter(VERSION_PARAMETER_NAME);
		versionIndex.removeValue(version);
		return SUCCESS;
	}

	private HttpResult processUpload(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {
		// The "file" parameter is not required here. Its part count is checked later against the
		// number of filename values.
		query.requireParameter(VERSION_PARAMETER_NAME);
		query.requireParameter("t");
		query.requireParameter(NAME_OF_UPLOADED_FILE_PARAMETER_NAME);
		// The commit is built from the timestamp the version index returns, not directly from the
		// parsed "t" value.
		long timestamp = storeProgramVersion(query);
		CommitDescriptor defaultBranchCommit = new CommitDescriptor(getDefaultBranchName(), timestamp);
		try {
			// Every value of the filename parameter is passed in request order. The i-th name is
			// paired with the i-th uploaded part.
			List<String> detailedLogMessages = collectMappings(query, UPLOADED_FILE_PARAMETER_NAME,
					query.getParameters().get(NAME_OF_UPLOADED_FILE_PARAMETER_NAME), defaultBranchCommit);
			// Each log message becomes one line of the plain-text response, joined with CR.
			return new HttpResult(EMimeType.PLAIN, StringUtils.concat(detailedLogMessages, StringUtils.CR));
		} catch (IOException e) {
			// IOExceptions from writing the temporary files or from extracting the mappings
			// surface as an internal service error.
			throw new InternalServiceException("Unable to collect mappings of the uploaded symbol files", e);
		}
	}

	/** Store program version into version index */
	private long storeProgramVersion(HttpQuery query) throws StorageException, BadRequestException {
		DotNetVersionIndex versionIndex = openIndexInProject("dot-net-program-versions", DotNetVersionIndex.class,
				null);
		String version = query.getStringParameter(VERSION_PARAMETER_NAME);
		CommitDescriptor newCommit = parseCommit(query.getStringParameter("t"));
		// A non-default branch fails this assertion rather than producing a BadRequestException as
		// the ABAP upload does.
		CCSMAssert.isTrue(newCommit.getBranchName().equals(getDefaultBranchName()),
				"Currently only the main branch is supported.");
		// The timestamp returned here, not necessarily the one from "t", is what processUpload
		// uses for the commit.
		return versionIndex.setTimestampForVersionUnlessItExists(version, newCommit.getTimestamp(), getLogger());
	}

	/**
	 * Collect the uploaded debugging information and store the extracted method mappings in the project storage.
	 * Returns a list of detailed log messages that allows the client to give the user some info about what has
	 * happened.
	 */
	private List<String> collectMappings(HttpQuery query, String parameterName, String[] assemblyFileNames,
			CommitDescriptor commit) throws IOException, BadRequestException, StorageException,
			InternalServiceException {
		// The temporary directory is closed when this block exits, normally or by exception. The
		// symbol files written into it are therefore only used before the method returns.
		try (SelfDeletingTempDirectory directory = new SelfDeletingTempDirectory(
				DotNetDebugInfoUploadService.class.getSimpleName())) {

			List<LazyMultiPartContent> multiPartData = query.getMultiPartData(parameterName);

			// Parts and names must match one to one. For example, 2 uploaded parts with 3 filename
			// values are rejected with "(2) ... (3)".
			if (multiPartData.size() != assemblyFileNames.length) {
				throw new BadRequestException("The number of uploaded mapping files (" + multiPartData.size()
						+ ") and the number of given file names (" + assemblyFileNames.length + ") do not match");
			}

			File tempDirectory = directory.getDirectory();
			List<File> symbolFiles = new ArrayList<>();
			for (int i = 0; i < multiPartData.size(); i++) {
				// Each part is read fully into memory before being written to disk.
				byte[] debugInfoFileContent = multiPartData.get(i).asByteArray();
				// Only the plain file name is used so that the file stays inside the temp directory
				File tempFile = new File(tempDirectory, new File(assemblyFileNames[i]).getName());
				FileSystemUtils.writeFileBinary(tempFile, debugInfoFileContent);
				symbolFiles.add(tempFile);
			}
			// Mappings are extracted and stored against the default-branch commit, and the
			// returned messages are passed back to the caller.
			return MethodMappingUtils.extractAndStoreMethodMappings(commit, symbolFiles, getProjectStorageSystem(),
					getLogger());
		}
	}
}
