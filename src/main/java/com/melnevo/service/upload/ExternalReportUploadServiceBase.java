package com.melnevo.service.upload;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/** Base class for services that upload external analysis reports into an import session. */
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The string 'success' or a redirect if uploading worked.", description = "Uploads an external analysis report to Melnevo.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = ExternalReportUploadServiceBase.REPORT_PARAMETER_NAME, required = true, description =
				"The path of the file to be uploaded."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "message", required = true, description =
				"A message that describes the external analysis, similar to a commit message."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "partition", required = true, description =
				"The name of the logical partition to store the results into. All existing data in this partition will be invalidated. A partition "
						+ "typically corresponds to one analysis run, i.e. if there are two independent builds/runs, they must use "
						+ "different partitions."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "t", required = false, description =
				"The timestamp for which the session should be created. This timestamp should be the timestamp of the commit "
						+ "from the repository for which the code was obtained. To get the timestamp melnevo uses for a given "
						+ "commit, use the repository-timestamp-by-revision service. If no value is provided, the "
						+ "current timestamp is used. If an upload for this timestamp already exists, the new "
						+ "upload's timestamp is automatically incremented to the next free timestamp to avoid collisions."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "movetolastcommit", required = false, description =
				"If given and true, the upload timestamp will be adjusted to a free timestamp shortly after the lastest commit "
						+ "before the timestamp passed to the query (recommended for better merge commit handling)."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = ExternalReportUploadServiceBase.REDIRECT_PARAMETER_NAME, required = false, description =
				"If given and the sender accepts HTML, a redirect response will be sent instead of the string 'success'"),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = ExternalReportUploadServiceBase.SESSION_PARAMETER, required = false, description =
				"If a session ID is provided with this parameter, the results will be appended to the given session instead of "
						+ "creating a new session."), })
public abstract class ExternalReportUploadServiceBase extends SessionBasedExternalAnalysisServiceBase {

	/** Parameter used to provide reports. */
	public static final String REPORT_PARAMETER_NAME = "report";

	/** Parameter for providing the redirect URL. */
	public static final String REDIRECT_PARAMETER_NAME = "redirect";

	/** Parameter for the session ID. */
	public static final String SESSION_PARAMETER = "session";

	/** {@inheritDoc} */
	@Override
	protected HttpResult processSafe(HttpQuery query) throws ServiceException, StorageException {
		// Permission and method are checked before any index is opened, so a rejected request has
		// no side effects.
		getPermissions().checkExternalUpload();
		query.checkMethod(EHttpMethod.POST);
		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(
				ExternalAnalysisImportSessionIndex.class, null);

		// Null means no session was passed. This decides both whether a session is created here
		// and whether it is committed here.
		String sessionId = query.getStringParameter(SESSION_PARAMETER);

		// A given session ID must already exist; otherwise the request fails before any report is
		// parsed.
		ExternalAnalysisSessionInfo session = getOrCreateSession(sessionId, query, sessionIndex);
		// Reports are parsed against the session's artificial commit, so they are stored at the
		// session's timestamp rather than at a repository commit.
		insertImportInfos(sessionIndex,
				session,
				parseReports(query, session.getArtificialCommit()));

		// If no session is provided, the user wants to directly commit after upload. So if no session id is provided via
		// this request, immediately commit
		if (sessionId == null) {
			// Only a session created by this request is committed here. A session passed in by ID
			// stays open, so further uploads can join it and the caller commits it later.
			commitSession(sessionIndex, session, query);
		}

		// check if we should redirect to given URL
		String url = query.getStringParameter(REDIRECT_PARAMETER_NAME);
		if (url != null) {
			// The redirect is only sent to interactive clients that accept HTML. Other clients get
			// the normal result even if a URL was given.
			return redirectIfInteractive(query, url);
		}

		return SUCCESS;
	}

	/**
	 * Returns the given session or creates a new one if {@link #SESSION_PARAMETER} is not passed, i.e. is
	 * {@code null}.
	 */
	private ExternalAnalysisSessionInfo getOrCreateSession(String sessionId, HttpQuery query,
			ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, ServiceException, BadRequestException {
		// Without an ID a new session is created from the query's message, partition and timestamp
		// parameters.
		if (sessionId == null) {
			return createSession(query, sessionIndex);
		}

		// An unknown ID is a client error, not a storage error.
		return sessionIndex.getSessionInfo(sessionId)
				.orElseThrow(() -> new BadRequestException("No session with ID " + sessionId + " found!"));
	}

	/**
	 * Extracts the import info from the query.
	 *
	 * @param commit
	 * 		the artificial commit created for the upload.
	 */
	protected abstract ExternalAnalysisImportInfos parseReports(HttpQuery query, CommitDescriptor commit)
			throws ServiceException,
			StorageException;

	/**
	 * Extracts the reports uploaded as multi-part form data.
	 *
	 * @throws InternalServiceException
	 * 		if the multi-part data could not be read
	 * @throws BadRequestException
	 * 		if no reports were provided
	 */
	public static List<String> extractReports(HttpQuery query) throws BadRequestException, InternalServiceException {
		List<String> reports = query.getMultiPartDataAsStrings(REPORT_PARAMETER_NAME);
		// An empty list is rejected, so callers always get at least one report.
		if (reports.isEmpty()) {
			throw new BadRequestException(
					"You did not provide any reports via the " + REPORT_PARAMETER_NAME + " multi-part form data parameter");
		}

		return reports;
	}
}
