/*
 * Parses uploaded external analysis or coverage reports in the format named by the "format"
 * parameter and turns them into import infos for the base class's session. parseReports builds one
 * parser through getReportParser and opens the path-lookup and content indexes with the
 * default-branch access option for the session commit. It feeds every uploaded report to that
 * single parser, then asks it once for the combined infos. process in the base class calls
 * parseReports after creating the session.
 */
package com.melnevo.service.upload;

import com.melnevo.service.upload.parser.IReportParser;
import com.melnevo.service.upload.parser.ReportParserException;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Service for importing external report uploads, such as test coverage, static analysis, etc. results.
 */
@ASolmeRioService(id = "external-report", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for importing external analysis results.")
@ASolmeRioServiceParameterDocs(
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = "format", required = true, description = "The format of the uploaded report. Supported formats are documented in EReportFormat."))
public class ExternalReportUploadService extends ExternalReportUploadServiceBase {

	/** Name of the parameter to specify the format. */
	public static final String FORMAT_PARAMETER_NAME = "format";

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos parseReports(HttpQuery query, CommitDescriptor commit)
			throws ServiceException, StorageException {
		IReportParser reportParser = getReportParser(query);

		// Both indexes use the access option for the default branch derived from the commit, not a
		// read at the commit's own branch.
		HistoryAccessOption defaultBranchAccessOption = getAccessOptionForDefaultBranch(commit);
		PathLookupIndex lookupIndex = openIndexInProject("path-lookup", PathLookupIndex.class,
				defaultBranchAccessOption);
		TokenElementIndex contentIndex = openIndexInProject("content", TokenElementIndex.class,
				defaultBranchAccessOption);
		try {
			// All reports go through the same parser instance, so their results build up and are
			// collected together by getInfos after the loop.
			for (String report : extractReports(query)) {
				reportParser.parse(report);
			}

			return reportParser.getInfos(lookupIndex, contentIndex);
		} catch (ReportParserException e) {
			// A parser error from parsing or from collecting the infos becomes an internal service
			// error that keeps the original message and cause.
			throw new InternalServiceException("Could not parse report: " + e.getMessage(), e);
		}
	}

	/** Returns the report parser based on the query parameter. */
	private IReportParser getReportParser(HttpQuery query) throws BadRequestException {
		query.requireParameter(FORMAT_PARAMETER_NAME);
		String uploadFormatString = query.getStringParameter(FORMAT_PARAMETER_NAME);
		// The format is matched by enum constant name, ignoring case, so "jacoco" and "JaCoCo"
		// both select JACOCO.
		EReportFormat uploadFormat = EnumUtils.valueOfIgnoreCase(EReportFormat.class, uploadFormatString);
		// A null from the lookup means no constant matched, and the client gets a bad request
		// naming the value it sent.
		if (uploadFormat == null) {
			throw new BadRequestException("Upload format is not supported: " + uploadFormatString);
		}

		IReportParser reportParser = uploadFormat.createParser();
		// Each new parser gets the service logger before it parses anything.
		reportParser.setLogger(getLogger());
		return reportParser;
	}
}
