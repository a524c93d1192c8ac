/*
 * Base for services that import uploaded reports through an external analysis session. process
 * checks the import permission and the POST method, opens the session index, creates a session
 * from the query, stores the infos from the subclass's parseReports and commits the session.
 * extractReports gives subclasses the uploaded report texts and rejects an upload without any. The
 * session is created before parsing because parseReports needs the session's artificial commit.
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
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/**
 * Base class for services importing external report uploads, such as test coverage, static analysis, etc. results.
 */
@ASolmeRioServiceMethodDocs(@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The string 'success' if uploading worked.", description = "Uploads an external analysis report to Melnevo."))
@ASolmeRioServiceParameterDocs({
		// These parameters are not read in this class. process passes the whole query to
		// createSession together with the session index.
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "t", required = true, description = "The timestamp for which the session should be created. This timestamp should be the timestamp from the repository for which the code was obtained. To map commits to timestamp, a client must query "
				+ "other services."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "message", required = true, description = "A message that describes the external analysis, similar to a commit message."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "partition", required = true, description = "The name of the logical partition to store the results into. All existing data in this partition will be invalidated. A partition typically corresponds to one analysis run, i.e. if there are two independent "
				+ "builds/runs, they must use different partitions."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "adjusttimestamp", required = false, description = "If given and true, the timestamp will be increased to the next free timestamp in case there is already a commit at the given timestamp.") })
public abstract class ExternalReportUploadServiceBase extends SessionBasedExternalAnalysisServiceBase {

	/** Name of the parameter used to pass the report. */
	public static final String REPORT_PARAMETER_NAME = "report";

	/** Creates an import session, stores the parsed reports in it and commits it. */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before the method check and before any index is opened, so an
		// unauthorized request opens no index.
		getPermissions().checkExternalAnalysisImport();
		query.checkMethod(EHttpMethod.POST);

		ExternalAnalysisImportSessionIndex sessionIndex = openIndexInProject("external-analysis-session",
				ExternalAnalysisImportSessionIndex.class, null);

		// The session's artificial commit is the one the subclass parses against.
		ExternalAnalysisSessionInfo session = createSession(query, sessionIndex);
		// If parseReports or insertImportInfos throws, commitSession is not reached and the
		// session stays uncommitted.
		insertImportInfos(sessionIndex, session, parseReports(query, session.getArtificialCommit()));
		commitSession(sessionIndex, session);

		// SUCCESS is returned only after the session has been committed.
		return SUCCESS;
	}

	/** Parses the reports of the query into import infos for the given commit. */
	protected abstract ExternalAnalysisImportInfos parseReports(HttpQuery query, CommitDescriptor commit)
			throws ServiceException, StorageException;

	/** Reads the individual reports from the query. */
	protected static List<String> extractReports(HttpQuery query) throws BadRequestException, InternalServiceException {
		// Every multi-part part named "report" becomes one string, so one request can carry
		// several reports.
		List<String> reports = query.getMultiPartDataAsStrings(REPORT_PARAMETER_NAME);
		// An upload without any report part is refused as a bad request, so subclasses always
		// receive at least one report.
		if (reports.isEmpty()) {
			throw new BadRequestException(
					"You did not provide any coverage reports via the " +
							REPORT_PARAMETER_NAME + " multi-part form data parameter");
		}
		return reports;
	}
}
