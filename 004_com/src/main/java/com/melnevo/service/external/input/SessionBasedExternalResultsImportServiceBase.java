/*
 * Handles the session-based import of external analysis results over HTTP. GET opens a session and
 * returns its ID. PUT adds import infos to an open session, or with skip-session creates, fills
 * and commits one in a single call. POST commits a session, and DELETE removes a session together
 * with its artificial commit. processSafe first lets the trace logger answer, checks upload
 * permission, opens the project's session index and then dispatches on the HTTP method; subclasses
 * supply the import infos through getImportInfos, while session creation and commit come from the
 * parent class. Clients are expected to call GET, then one or more PUTs, then POST or DELETE, and
 * PUT and POST need the session to still be open.
 */
package com.melnevo.service.external.input;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ServiceTraceLogger;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for services that import external results.
 */
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The session ID as PLAIN/TEXT string.",
				description = "This method is used to obtain a new session ID."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success' if addition worked.",
				description = "Adds results for one or more file to the session. The body must be of type " +
						"ExternalAnalysisImportInfos. The session ID is passed as last part of the URL. " +
						"For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST,
				returnValue = "The string 'success' if closing the session worked.",
				description = "Commits and closes the given session. " +
						"The session ID is passed as last part of the URL. The content of the request body is ignored."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string 'success' if deletion worked.",
				description = "This method is used to delete a session in case of abortion. " +
						"The session ID is passed as last part of the URL. ")
})
@ASolmeRioServiceParameterDocs({

		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "t",
				required = true,
				description = "The commit for which the session should be created. This commit should be the commit " +
						"from the repository for which the code was obtained. If no commit is provided, the current time will be used."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = SessionBasedExternalAnalysisServiceBase.MESSAGE_PARAMETER_NAME, required = true,
				description = SessionBasedExternalAnalysisServiceBase.MESSAGE_PARAMETER_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = SessionBasedExternalAnalysisServiceBase.PARTITION_PARAMETER_NAME, required = true,
				description = SessionBasedExternalAnalysisServiceBase.PARTITION_PARAMETER_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = SessionBasedExternalAnalysisServiceBase.ADJUST_TIMESTAMP_PARAMETER_NAME, required = false,
				description = SessionBasedExternalAnalysisServiceBase.ADJUST_TIMESTAMP_PARAMETER_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.PUT, name = SessionBasedExternalResultsImportServiceBase.SKIP_SESSION_PARAMETER, required = false,
				description = "If the parameter is given, no session needs to be attached and a new one is created and closed on the fly after the service call. " +
						"NOTE: This means all parameters usually used for GET request need to be specified for the request.")
})
public abstract class SessionBasedExternalResultsImportServiceBase extends SessionBasedExternalAnalysisServiceBase {

	/** Name of the query parameter for skipping the session creation */
	public static final String SKIP_SESSION_PARAMETER = "skip-session";

	/**
	 * Trace logger
	 */
	private static ServiceTraceLogger traceLogger = new ServiceTraceLogger();

	/**
	 * Returns the import infos.
	 * <p>
	 * Subclasses should override this method and retrieve the import infos in the manner that they want.
	 */
	protected abstract ExternalAnalysisImportInfos getImportInfos(HttpQuery query) throws ServiceException, StorageException;

	@Override
	protected HttpResult processSafe(HttpQuery query) throws ServiceException, StorageException {

		// When the trace logger returns a result, that result answers the query as it is, and no
		// permission check or session work happens for this request.
		HttpResult traceLoggerResult = traceLogger.processQuery(query, getPermissions());
		if (traceLoggerResult != null) {
			return traceLoggerResult;
		}

		// The permission check runs before the switch, so all four methods, DELETE included, need
		// external-upload permission.
		getPermissions().checkExternalUpload();

		// One session index instance is opened per request and handed to whichever handler the
		// switch picks.
		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);

		switch (query.getMethod()) {
			case GET:
				return obtainSessionId(query, sessionIndex);
			case PUT:
				return insertAnalysisResults(query, sessionIndex);
			case POST:
				return commitAnalysisResults(getSessionId(query), sessionIndex, query);
			case DELETE:
				return deleteAnalysisResults(getSessionId(query), sessionIndex);
		}

		// Reached for any HTTP method other than the four handled above, since each case returns.
		throw new InternalServiceException("Unknown/unsupported HTTP method: " + query.getMethod());
	}

	/** Returns a new session Id and opens a new session. */
	private HttpResult obtainSessionId(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException, ServiceException {
		ExternalAnalysisSessionInfo session = createSession(query, sessionIndex);
		// The body is just the session ID as plain text, which the client then appends to the URL
		// of its later PUT, POST or DELETE calls.
		return new HttpResult(EMimeType.PLAIN, session.getSessionId());
	}

	/** Add analysis result to the session. */
	private HttpResult insertAnalysisResults(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws ServiceException, StorageException {
		// Only the presence of the parameter counts; its value is never read.
		boolean skipSession = query.getStringParameter(SKIP_SESSION_PARAMETER) != null;
		if (skipSession) {
			// On this path createSession reads message, partition and the other GET parameters
			// from this PUT query, so they must be given here.
			importWithoutSession(query, sessionIndex);
		} else {
			ExternalAnalysisSessionInfo session = getOpenSession(getSessionId(query), sessionIndex);
			// The session lookup in the line above runs first, so an unknown or closed session ID
			// fails before getImportInfos reads the request.
			insertImportInfos(sessionIndex, session, getImportInfos(query));
		}

		return SUCCESS;
	}

	/**
	 * Creates, inserts into and commits a new session from the given parameters. On failure the session is deleted
	 * again.
	 */
	private void importWithoutSession(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, ServiceException {
		// The ID stays null until createSession succeeds, so a failure during creation, such as a
		// missing message parameter, leaves nothing to roll back.
		String sessionId = null;
		try {
			ExternalAnalysisSessionInfo sessionInfo = createSession(query, sessionIndex);
			sessionId = sessionInfo.getSessionId();
			// The new session is looked up again by its ID, which also confirms it is open before
			// anything is inserted.
			ExternalAnalysisSessionInfo session = getOpenSession(sessionId, sessionIndex);
			insertImportInfos(sessionIndex, session, getImportInfos(query));
			// This commit also schedules the integration job, unless the parent class delays it as
			// a late upload.
			commitAnalysisResults(sessionId, sessionIndex, query);
		} catch (Exception e) {
			if (sessionId != null) {
				// Rolls back by removing the session's artificial commit and the session record,
				// so a failed insert or commit leaves no half-filled session behind.
				deleteAnalysisResults(sessionId, sessionIndex);
			}
			// Java's precise rethrow lets this catch of Exception still fit the narrower throws
			// clause, because the try block only throws StorageException, ServiceException or
			// unchecked exceptions.
			throw e;
		}

	}

	/** Return the open session for the given sessionId */
	private static ExternalAnalysisSessionInfo getOpenSession(String sessionId,
			ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, ServiceException, ServiceException {
		// An unknown ID gives a not-found error here, while a known but closed session fails below
		// with an internal error.
		ExternalAnalysisSessionInfo session =
				sessionIndex.getSessionInfo(sessionId)
						.orElseThrow(() -> new ServiceNotFoundException("Unknown session ID: " + sessionId));

		if (!session.isOpen()) {
			throw new InternalServiceException("Session " + sessionId + " has been closed!");
		}

		return session;
	}

	/**
	 * Commit the analysis result and trigger integration job.
	 */
	private HttpResult commitAnalysisResults(String sessionId, ExternalAnalysisImportSessionIndex sessionIndex,
			HttpQuery query) throws StorageException, ServiceException {
		ExternalAnalysisSessionInfo session = getOpenSession(sessionId, sessionIndex);
		commitSession(sessionIndex, session, query);

		return SUCCESS;
	}

	/**
	 * Delete the data associated with the session and close the session without adding a commit.
	 */
	private static HttpResult deleteAnalysisResults(String sessionId, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, BadRequestException {
		// Unlike getOpenSession, this does not check isOpen, so committed sessions can be deleted
		// too, and an unknown ID is reported as a bad request.
		ExternalAnalysisSessionInfo sessionInfo =
				sessionIndex.getSessionInfo(sessionId)
						.orElseThrow(
								() -> new BadRequestException("Session with id '" + sessionId + "' does not exist."));
		// The data stored under the session's artificial commit is removed first, then the session
		// record itself.
		sessionIndex.deleteCommit(sessionInfo.getArtificialCommit());
		sessionIndex.deleteSession(sessionId);
		return SUCCESS;
	}

	/**
	 * Return the session ID from the URL of the query.
	 */
	private static String getSessionId(HttpQuery query) throws BadRequestException {
		// For example, a target of "/abc123" gives "abc123", while a target of "/" leaves an empty
		// ID and is rejected below.
		String sessionId = StringUtils.stripPrefix(query.getTarget(), "/");
		if (StringUtils.isEmpty(sessionId)) {
			throw new BadRequestException("Session id missing!");
		}

		return sessionId;
	}

}
