/*
 * Handles uploads of .NET symbol files and the removal of program versions for a project. A POST
 * requires the version, t and filename parameters. It records the version in the program version
 * index and builds a default-branch commit from the timestamp the index returns. It then writes
 * each uploaded file under its given name into a temporary directory, lets MethodMappingUtils
 * extract and store the method mappings, and answers with their log messages as plain text. A
 * DELETE removes the given version from the same index, and any other HTTP method is refused.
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
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.SelfDeletingTempDirectory;
import org.solmerio.lib.commons.string.StringUtils;

@ASolmeRioService(id = DotNetDebugInfoUploadService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for importing method mapping information from PDB or MDB files.")
@ASolmeRioServiceMethodDocs({
        @ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Uploads PDB or MDB files for analysis.", returnValue = "success"),
        @ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, description = "Deletes a program version.", returnValue = "success") })
@ASolmeRioServiceParameterDocs({
        // The t parameter is documented and required only for POST; processRemoval never reads it.
        @ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", methods = EHttpMethod.POST, required = true),
        @ASolmeRioServiceParameterDoc(name = DotNetDebugInfoUploadService.VERSION_PARAMETER_NAME, methods = { EHttpMethod.POST, EHttpMethod.DELETE }, required = true, description = "Contains the program version to which the uploaded mappings belong."),
        @ASolmeRioServiceParameterDoc(name = "file", required = true, methods = EHttpMethod.POST, description = "Multipart form data parameter that may contain any number of symbol files of the specified type to be analyzed for method mappings"),
        @ASolmeRioServiceParameterDoc(name = DotNetDebugInfoUploadService.NAME_OF_UPLOADED_FILE_PARAMETER_NAME, required = true, methods = EHttpMethod.POST, description = "For each uploaded file, one instance of this parameter must be given and must contain the exact file name of that file. This is used to extract the assembly name.") })
/**
 * Uploads PDB and MDB files to extract mappings between .NET methods and their source-code bodies.
 */
public class DotNetDebugInfoUploadService extends SolmeRioServiceBase {

    /** Constant <code>SERVICE_NAME="dotnet-debug-info-upload"</code> */
    public static final String SERVICE_NAME = "dotnet-debug-info-upload";

    /** Constant containing the name of the version parameter */
    public static final String VERSION_PARAMETER_NAME = "version";

    /** Constant containing the name of the parameter under which the uploaded files are found */
    public static final String UPLOADED_FILE_PARAMETER_NAME = "file";

    /** Constant containing the name of the parameter under which the original filenames of the uploaded files are found */
    public static final String NAME_OF_UPLOADED_FILE_PARAMETER_NAME = "filename";

    /** {@inheritDoc} */
    @Override
    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
        // Dispatches on the HTTP method. Only POST and DELETE are handled; anything else raises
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

    /** Removes the given version from the store */
    private HttpResult processRemoval(HttpQuery query) throws StorageException, BadRequestException {
        // The version parameter is checked before the index is opened.
        query.requireParameter(VERSION_PARAMETER_NAME);

        DotNetVersionIndex versionIndex = openIndexInProject("dot-net-program-versions",
                DotNetVersionIndex.class, null);

        String version = query.getStringParameter(VERSION_PARAMETER_NAME);
        // A deletion works on the version string alone; unlike an upload, it reads neither t nor
        // any files.
        versionIndex.removeValue(version);

        return SUCCESS;
    }

    /** Processes an uploaded file */
    private HttpResult processUpload(HttpQuery query)
            throws BadRequestException, StorageException, InternalServiceException {
        // All three parameters are checked up front, so a missing one is reported before the
        // version index is written.
        query.requireParameter(VERSION_PARAMETER_NAME);
        query.requireParameter("t");
        query.requireParameter(NAME_OF_UPLOADED_FILE_PARAMETER_NAME);

        // The version is written before any file is validated, so a later rejection, such as a
        // mismatch between the counts of files and names, leaves it stored.
        long timestamp = storeProgramVersion(query);
        // The commit always lies on the default branch. Its time is the timestamp returned by the
        // version index, not the commit parsed inside storeProgramVersion.
        CommitDescriptor defaultBranchCommit = new CommitDescriptor(getDefaultBranchName(), timestamp);

        try {
            // Every value of the filename parameter is passed as an array and paired with the
            // uploaded files by position.
            List<String> detailedLogMessages = collectMappings(query, UPLOADED_FILE_PARAMETER_NAME,
                    query.getParameters().get(NAME_OF_UPLOADED_FILE_PARAMETER_NAME), defaultBranchCommit);

            // The log messages are joined with carriage returns into a plain-text response body.
            return new HttpResult(EMimeType.PLAIN, StringUtils.concat(detailedLogMessages, StringUtils.CR));
        } catch (IOException e) {
            // An IOException from writing the temporary files or from extracting mappings becomes
            // an internal service error.
            throw new InternalServiceException("Unable to collect mappings of the uploaded symbol files", e);
        }
    }

    /** Writes the uploaded program version into the version index */
    private long storeProgramVersion(HttpQuery query) throws StorageException, BadRequestException {
        DotNetVersionIndex versionIndex = openIndexInProject("dot-net-program-versions",
                DotNetVersionIndex.class, null);

        String version = query.getStringParameter(VERSION_PARAMETER_NAME);
        CommitDescriptor newCommit = parseCommit(query.getStringParameter("t"));

        // Only the default branch is accepted. A t value that names another branch fails here
        // through an assertion, not through a BadRequestException.
        CCSMAssert.isTrue(newCommit.getBranchName().equals(getDefaultBranchName()),
                "Currently only the main branch is supported.");

        // The timestamp returned here becomes the commit time of the uploaded mappings.
        return versionIndex.setTimestampForVersionUnlessItExists(version, newCommit.getTimestamp(), getLogger());
    }

    /**
     * Writes the uploaded symbol files to a temporary directory, extracts and stores their method mappings and
     * returns the resulting log messages
     */
    private List<String> collectMappings(HttpQuery query, String parameterName, String[] assemblyFileNames,
            CommitDescriptor commit)
            throws IOException, BadRequestException, StorageException {
        // The temporary directory is deleted when the try block exits. That happens after the
        // extraction has read the written files, and also when an exception is thrown.
        try (SelfDeletingTempDirectory directory = new SelfDeletingTempDirectory(
                DotNetDebugInfoUploadService.class.getSimpleName())) {
            List<byte[]> multiPartData = query.getMultiPartData(parameterName);
            // Files and names are matched by index, so their counts must be equal. For example,
            // two files with one filename value are rejected before anything is written.
            if (multiPartData.size() != assemblyFileNames.length) {
                throw new BadRequestException("The number of uploaded mapping files (" + multiPartData.size()
                        + ") and the number of given file names (" + assemblyFileNames.length + ") do not match");
            }

            File tempDirectory = directory.getDirectory();

            List<File> symbolFiles = new ArrayList<>();
            for (int i = 0; i < multiPartData.size(); i++) {
                byte[] debugInfoFileContent = multiPartData.get(i);
                // Each file keeps the name sent for it, because the extraction uses that name to
                // determine the assembly name.
                File tempFile = new File(tempDirectory, assemblyFileNames[i]);
                // file names come from the request and must not point outside the temporary directory
                if (!tempFile.getCanonicalFile().toPath().startsWith(tempDirectory.getCanonicalFile().toPath())) {
                    throw new BadRequestException("Invalid file name: " + assemblyFileNames[i]);
                }

                FileSystemUtils.writeFileBinary(tempFile, debugInfoFileContent);
                symbolFiles.add(tempFile);
            }

            // The extraction receives the commit and the project's storage system. It produces the
            // log lines that are returned to the client.
            return MethodMappingUtils
                    .extractAndStoreMethodMappings(commit, symbolFiles, getProjectStorageSystem(), getLogger());
        }
    }

}
