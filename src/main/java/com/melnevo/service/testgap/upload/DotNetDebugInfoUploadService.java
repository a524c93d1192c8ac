/*
 * Registers .NET program versions and builds method mappings from uploaded PDB/MDB symbol files.
 * DELETE removes a version. POST stores a version-to-commit entry in DotNetVersionIndex and uses
 * the commit the index returns, with its branch name resolved back to the normal one. It then
 * writes the uploaded files into a temporary directory that deletes itself and passes them to
 * MethodMappingUtils for that commit. The ephemeral trace upload service looks up these version
 * entries to find the commit for a coverage upload.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.dotnet.MethodMappingUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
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
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.SelfDeletingTempDirectory;

/**
 * Upload service for .NET PDB/MDB files to map method identifiers obtained by
 * the .NET profiler back to methods in the source code.
 */
@ASolmeRioService(id = DotNetDebugInfoUploadService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service for importing method mapping information from PDB or MDB files.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Uploads PDB or MDB files for analysis.", returnValue = "success"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, description = "Deletes a program version.", returnValue = "success") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", methods = EHttpMethod.POST, required = true),
		@ASolmeRioServiceParameterDoc(name = DotNetDebugInfoUploadService.VERSION_PARAMETER_NAME, methods = { EHttpMethod.POST,
				EHttpMethod.DELETE }, required = true, description = "Contains the program version to which the uploaded mappings belong."),
		@ASolmeRioServiceParameterDoc(name = DotNetDebugInfoUploadService.UPLOADED_FILE_PARAMETER_NAME, required = true, methods = EHttpMethod.POST, description = "Multipart form data parameter that may contain any number of symbol files of the specified type to be analyzed for method mappings") })
public class DotNetDebugInfoUploadService extends DotNetMappingServiceBase {

	/** Service identifier. */
	public static final String SERVICE_NAME = "dotnet-debug-info-upload";

	/** Parameter name for the program version. */
	public static final String VERSION_PARAMETER_NAME = "version";

	/** Parameter name for the uploaded file. */
	public static final String UPLOADED_FILE_PARAMETER_NAME = "file";

	@Override
	protected HttpResult processSafe(HttpQuery query) throws ServiceException, StorageException {
		// The switch handles only POST and DELETE. Every other method falls through to the
		// exception below.
		switch (query.getMethod()) {
		case POST:
			return processUpload(query);
		case DELETE:
			return processRemoval(query);
		}
		throw new MethodNotSupportedException(query);
	}

	// Requires the version parameter and removes that version's entry from the version index.
	// Method mappings are left as they are.
	private HttpResult processRemoval(HttpQuery query) throws StorageException, BadRequestException {
		query.requireParameter(VERSION_PARAMETER_NAME);

		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);
		String version = query.getStringParameter(VERSION_PARAMETER_NAME);
		versionIndex.removeValue(version);

		return SUCCESS;

	}

	private HttpResult processUpload(HttpQuery query) throws BadRequestException, StorageException,
			InternalServiceException {
		// Both version and timestamp must be present before anything is written to the version
		// index.
		query.requireParameter(VERSION_PARAMETER_NAME);
		query.requireParameter("t");

		// storeProgramVersion returns the commit with an artificial branch name. It is resolved
		// back to the normal branch before the mappings are stored under it.
		CommitDescriptor commit = resolveArtificialToNormalBranchName(storeProgramVersion(query));

		try {
			collectMappings(query, UPLOADED_FILE_PARAMETER_NAME, commit);
		} catch (IOException e) {
			// I/O failures while copying or reading symbol files are reported as internal errors,
			// with the IOException kept as the cause.
			throw new InternalServiceException("Unable to collect mappings of the uploaded symbol files", e);
		}
		return SUCCESS;
	}

	private CommitDescriptor storeProgramVersion(HttpQuery query) throws StorageException, BadRequestException {
		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);

		String version = query.getStringParameter(VERSION_PARAMETER_NAME);

		// The "t" parameter supplies the branch and timestamp for the version's commit.
		CommitDescriptor newCommit = parseCommit(query.getStringParameter("t"));
		if (newCommit.isHeadCommit()) {
			// an upload at HEAD is made now, as ExternalUploadUtils#getAdjustedCommit reads it
			newCommit = new CommitDescriptor(newCommit.getBranchName(), System.currentTimeMillis());
		}
		// The commit is stored in the version index under its artificial branch name.
		newCommit = resolveNormalToArtificialBranchName(newCommit);

		// The commit returned by the index is used, not newCommit. It can differ when the version
		// already has an entry.
		return versionIndex.setCommitForVersionUnlessItExists(version, newCommit, getLogger());
	}

	private void collectMappings(HttpQuery query, String parameterName, CommitDescriptor commit)
			throws IOException, StorageException, InternalServiceException {
		// try-with-resources deletes the directory after extraction, including when copying or
		// extraction throws.
		try (SelfDeletingTempDirectory directory = new SelfDeletingTempDirectory(
				DotNetDebugInfoUploadService.class.getSimpleName())) {
			File tempDirectory = directory.getDirectory();
			List<File> symbolFiles = new ArrayList<>();
			// Each multipart part becomes one file. With no parts, an empty list is passed to the
			// extraction.
			for (LazyMultiPartContent part : query.getMultiPartData(parameterName)) {
				// only use the plain file name to stay within the temporary directory
				File tempFile = new File(tempDirectory, new File(part.getFilename()).getName());
				// Both streams are closed after each part, so every file is complete before
				// extraction starts.
				try (InputStream in = part.asStream(); FileOutputStream out = new FileOutputStream(tempFile)) {
					FileSystemUtils.copy(in, out);
				}
				symbolFiles.add(tempFile);
			}

			// Extraction runs inside the try block so the temporary files still exist while they
			// are read.
			MethodMappingUtils.extractAndStoreMethodMappings(commit, symbolFiles, getProjectStorageSystem(), getLogger());
		}
	}
}
