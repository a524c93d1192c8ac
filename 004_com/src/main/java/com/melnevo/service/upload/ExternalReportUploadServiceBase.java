/*
 * Handles a POST that imports external analysis reports into an import session. processSafe checks
 * the external-upload permission and the method, opens the session index, and either looks up the
 * session named by the session parameter or creates a new one. Subclasses turn the query into
 * import infos through parseReports, bound to that session's artificial commit, and the infos are
 * inserted into the session. Only a session that this request created is committed before the
 * reply, which is either a redirect result or SUCCESS.
 */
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

/** Service for uploading external report. */
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The string 'success' or a redirect if uploading worked.", description = "Uploads an external analysis report to Melnevo.")
@ASolmeRioServiceParameterDocs({
		// The report, redirect and session names documented here match REPORT_PARAMETER_NAME,
		// REDIRECT_PARAMETER_NAME and SESSION_PARAMETER; report is read by extractReports as
		// multi-part data rather than as a plain parameter.
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.POST }, name = "report", required = true, description = "The path of the file to be uploaded."),
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.POST }, name = "message", required = true, description = "A message that describes the external analysis, similar to a commit message."),
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.POST }, name = "partition", required = true, description = "The name of the logical partition to store the results into. All existing data in this partition will be invalidated. A partition typically corresponds to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions."),
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.POST }, name = "t", required = false, description = "The timestamp for which the session should be created. This timestamp should be the timestamp from the repository for which the code was obtained. To map commits to timestamp, a client must query other services. If no value is provided the current timestamp is used."),
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.POST }, name = "adjusttimestamp", required = false, description = "If given and true, the timestamp will be increased to the next free timestamp in case there is already a commit at the given timestamp."),
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.POST }, name = "movetolastcommit", required = false, description = "If given and true, the upload timestamp will be adjusted to the lastest commit before the timestamp passed to the query (recommended for better merge commit handling)."),
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.POST }, name = "redirect", required = false, description = "If given and the sender accepts HTML, a redirect response will be sent instead of the string 'success'"),
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.POST }, name = "session", required = false, description = "If a session ID is provided with this parameter, the results will be appended to the given session instead of creating a new session.") })
public abstract class ExternalReportUploadServiceBase
		extends SessionBasedExternalAnalysisServiceBase {

	/** Name of the parameter specifying the report to be uploaded. */
	public static final String REPORT_PARAMETER_NAME = "report";
	/** Name of the parameter specifying the page to redirect to. */
	public static final String REDIRECT_PARAMETER_NAME = "redirect";
	/** Name of the parameter specifying the session ID. */
	public static final String SESSION_PARAMETER = "session";

	// Each step can throw, and a throw stops every later step, so a failed import is neither
	// committed nor answered with a redirect.
	@Override
	protected HttpResult processSafe(HttpQuery query)
			throws ServiceException, StorageException {
		// The permission is checked before the method and before any index is opened, so a caller
		// without the upload right reaches no storage through this method.
		getPermissions().checkExternalUpload();

		query.checkMethod(EHttpMethod.POST);

		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(
				ExternalAnalysisImportSessionIndex.class,
				null);

		// Null when the parameter is absent; this one value selects session creation below and
		// also decides whether the session is committed at the end.
		String sessionId = query.getStringParameter(SESSION_PARAMETER);

		ExternalAnalysisSessionInfo session = getOrCreateSession(sessionId,
				query,
				sessionIndex);

		// parseReports receives the session's artificial commit, not the raw t parameter; if
		// parsing throws, nothing is inserted and a newly created session stays uncommitted.
		insertImportInfos(sessionIndex, session,
				parseReports(query, session.getArtificialCommit()));

		// a session given by the caller is left open and not committed here
		if (sessionId == null) {
			commitSession(sessionIndex, session, query);
		}

		// The redirect parameter is read only after the insert and any commit returned without
		// throwing, so a redirect is only produced for an import that got this far.
		String url = query.getStringParameter(REDIRECT_PARAMETER_NAME);
		if (url != null) {
			return redirectIfInteractive(query, url);
		}
		return SUCCESS;
	}

	// With no ID a new session is built from the query; with an ID the session must already exist,
	// e.g. session=abc with no stored entry throws a BadRequestException naming abc instead of
	// creating one.
	private ExternalAnalysisSessionInfo getOrCreateSession(String sessionId,
			HttpQuery query, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException, ServiceException, BadRequestException {
		if (sessionId == null) {
			return createSession(query, sessionIndex);
		}
		return sessionIndex.getSessionInfo(sessionId).orElseThrow(
				() -> new BadRequestException(
						"No session with ID " + sessionId + " found!"));
	}

	/** Parses the reports to import from the given query. */
	protected abstract ExternalAnalysisImportInfos parseReports(
			HttpQuery query, CommitDescriptor commit)
			throws ServiceException, StorageException;

	/**
	 * Extracts all multi-part data parameters with the name "report" from the
	 * given query and returns it.
	 */
	public static List<String> extractReports(HttpQuery query)
			throws BadRequestException, InternalServiceException {
		List<String> reports = query
				.getMultiPartDataAsStrings(REPORT_PARAMETER_NAME);
		// An empty list, such as a request that sends only message and partition fields, is
		// rejected here so callers never go on to parse zero reports.
		if (reports.isEmpty()) {
			throw new BadRequestException(
					"You did not provide any reports via the " + REPORT_PARAMETER_NAME
							+ " multi-part form data parameter");
		}
		return reports;
	}

}
