/*
 * Runs the HTTP lifecycle of an external-result upload session, dispatching on the request method.
 * GET creates a session and returns its ID. PUT adds import infos, parsed by the subclass, to an
 * open session. POST commits the session, and DELETE removes it together with its artificial
 * commit. PUT and POST reject session IDs that are unknown or whose session is no longer open, so
 * a session must be created by GET before it can be filled or committed. With the skip-session
 * parameter, a single PUT creates, fills and commits its own session, and deletes that session
 * again if any step throws.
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
 * Base class for external analysis result upload services.
 */

@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The session ID as PLAIN/TEXT string.", description =
				"This method is used to obtain a new "
						+ "session ID."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success' if addition worked.", description =
				"Adds results for one "
						+ "or more file to the session. The body must be of type ExternalAnalysisImportInfos"
						+ ". The session ID is passed as last part of the URL. For "
						+ "performance reasons, it is recommended to batch calls to this service, i.e. not commit all "
						+ "files using single calls."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The string 'success' if closing the session worked.", description =
				"Commits and closes the given "
						+ "session. The session ID is passed as last part of the URL. The content of the request body is ignored."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string 'success' if deletion worked.", description =
				"This method is used to "
						+ "delete a session in case of abortion. The session ID is passed as last part of the URL. ") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "t", required = true, description =
				"The commit for which the session should be"
						+ " created. This commit should be the commit from the repository for which the code was obtained. If no commit"
						+ " is provided, the current time will be used."),

		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = SessionBasedExternalAnalysisServiceBase.MESSAGE_PARAMETER_NAME, required = true, description =
				"A message that describes the external analysis, similar to a commit message."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = SessionBasedExternalAnalysisServiceBase.PARTITION_PARAMETER_NAME, required = true, description =
				"The name of the logical partition to "
						+ "store the results into. All existing data in this partition will be invalidated. A partition typically corresponds "
						+ "to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.PUT, name = SessionBasedExternalResultsImportServiceBase.SKIP_SESSION_PARAMETER, required = false, description =
				"If the parameter is given, no session needs to be attached and a new one is created and closed "
						+ "on the fly after the service call. NOTE: This means all parameters usually used for GET request need to be specified "
						+ "for the request.") })
public abstract class SessionBasedExternalResultsImportServiceBase extends SessionBasedExternalAnalysisServiceBase {

	/**
	 * The name of the skip session parameter. If the given parameter is set, a session
	 * is created, filled and committed within the same request.
	 */
	public static final String SKIP_SESSION_PARAMETER = "skip-session";

	/** Logger to trace external import requests. */
	private static ServiceTraceLogger traceLogger = new ServiceTraceLogger();

	/**
	 * Extracts the results to be imported into the index from the HTTP body.
	 * Each method that generates findings should implement this based on its
	 * own data model.
	 */
	protected abstract ExternalAnalysisImportInfos getImportInfos(HttpQuery query)
			throws ServiceException, StorageException;

	// ----- internal implementation -----

	/** {@inheritDoc} */
	@Override
	protected HttpResult processSafe(HttpQuery query) throws ServiceException, StorageException {
		// The trace logger may answer the query itself; a non-null result is returned before any
		// permission check or session access.
		HttpResult traceLoggerResult = traceLogger.processQuery(query, getPermissions());
		if (traceLoggerResult != null) {
			return traceLoggerResult;
		}
		// This permission check runs for every HTTP method, before the session index is opened.
		getPermissions().checkExternalUpload();

		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(
				ExternalAnalysisImportSessionIndex.class, null);

		// POST and DELETE take the session ID from the request target. GET never reads it, and PUT
		// reads it only when skip-session is absent.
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

		// Reached for any method other than the four handled above, because the switch has no
		// default branch.
		throw new InternalServiceException("Unknown/unsupported HTTP method: " + query.getMethod());
	}

	/** Creates a new session and returns its ID as plain text. */
	private HttpResult obtainSessionId(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, ServiceException {
		// createSession serializes creation under a lock and bumps the artificial commit timestamp
		// until no other session uses it, so two GETs for the same commit get distinct commits.
		ExternalAnalysisSessionInfo session = createSession(query, sessionIndex);
		return new HttpResult(EMimeType.PLAIN, session.getSessionId());
	}

	/** Adds the uploaded results to the open session, or imports them without a session if requested. */
	private HttpResult insertAnalysisResults(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws ServiceException, StorageException {
		// Only the parameter's presence matters: any non-null value, even "false", switches to
		// skip-session mode.
		boolean skipSession = query.getStringParameter(SKIP_SESSION_PARAMETER) != null;

		if (skipSession) {
			importWithoutSession(query, sessionIndex);
		} else {
			// The session is looked up and checked for being open before the body is parsed. An
			// unknown or already committed ID therefore fails without reading the payload.
			ExternalAnalysisSessionInfo session = getOpenSession(getSessionId(query), sessionIndex);
			insertImportInfos(sessionIndex, session, getImportInfos(query));
		}
		return SUCCESS;
	}

	/** Creates, fills and commits a session in one step; deletes it again on failure. */
	private void importWithoutSession(HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, ServiceException {
		// Stays null until the session exists, so a failure inside createSession, such as a
		// missing message or partition, leaves nothing to delete.
		String sessionId = null;
		try {
			ExternalAnalysisSessionInfo sessionInfo = createSession(query, sessionIndex);
			sessionId = sessionInfo.getSessionId();
			// Reads the just-created session back from the index, which also applies the same open
			// check as a normal PUT.
			ExternalAnalysisSessionInfo session = getOpenSession(sessionId, sessionIndex);
			insertImportInfos(sessionIndex, session, getImportInfos(query));
			// The SUCCESS result returned here is discarded; insertAnalysisResults returns its own
			// SUCCESS afterwards.
			commitAnalysisResults(sessionId, sessionIndex, query);
		} catch (Exception e) {
			if (sessionId != null) {
				// If this deletion throws, its exception propagates instead of the original one.
				deleteAnalysisResults(sessionId, sessionIndex);
			}
			throw e;
		}
	}

	/**
	 * Get a session and make sure it is open.
	 */
	private static ExternalAnalysisSessionInfo getOpenSession(String sessionId, ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException, ServiceException, ServiceException {
		// An unknown ID yields ServiceNotFoundException, while a known but closed session yields
		// InternalServiceException below.
		ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId)
				.orElseThrow(() -> new ServiceNotFoundException("Unknown session ID: " + sessionId));
		if (!session.isOpen()) {
			throw new InternalServiceException("Session " + sessionId + " has been closed!");
		}
		return session;
	}

	/** Commits the open session with the given ID. */
	private HttpResult commitAnalysisResults(String sessionId, ExternalAnalysisImportSessionIndex sessionIndex, HttpQuery query)
			throws StorageException, ServiceException {
		// A second POST for the same ID fails here, because commitSession marks the session
		// committed.
		ExternalAnalysisSessionInfo session = getOpenSession(sessionId, sessionIndex);
		commitSession(sessionIndex, session, query);
		return SUCCESS;
	}

	/** Deletes the session with the given ID and its artificial commit. */
	private static HttpResult deleteAnalysisResults(String sessionId, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, BadRequestException {
		// Unlike PUT and POST, deletion does not require the session to be open, so committed
		// sessions can be deleted too. An unknown ID is reported as BadRequestException rather
		// than not-found.
		ExternalAnalysisSessionInfo sessionInfo = sessionIndex.getSessionInfo(sessionId)
				.orElseThrow(() -> new BadRequestException("Session with id '" + sessionId + "' does not exist."));

		// The artificial commit is taken from the session info fetched above, so it must be
		// removed before the session record disappears.
		sessionIndex.deleteCommit(sessionInfo.getArtificialCommit());
		sessionIndex.deleteSession(sessionId);

		return SUCCESS;
	}

	/** Extracts the session ID from the last part of the request target. */
	private static String getSessionId(HttpQuery query) throws BadRequestException {
		// For example, the target "/abc123" yields "abc123", while "/" or an empty target yields
		// an empty ID and is rejected below.
		String sessionId = StringUtils.stripPrefix(query.getTarget(), "/");
		if (StringUtils.isEmpty(sessionId)) {
			throw new BadRequestException("Session id missing!");
		}
		return sessionId;
	}
}
