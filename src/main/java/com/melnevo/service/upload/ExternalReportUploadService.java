/*
 * Turns an uploaded analysis report into import infos for a given artificial commit. It opens the
 * path lookup and type indexes at the default branch, builds a parser for the requested format,
 * and validates the format. It then checks that parser against the project's embedded analysis
 * profile before any report text is read. The result holds the raw report strings, the optional
 * path prefix and the format string exactly as sent. The parser is used only for the precondition
 * check.
 */
package com.melnevo.service.upload;

import com.melnevo.index.report.ReportParserFactory;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.TestReportParserBase;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.lib.commons.enums.EnumUtils;

/** {@link ExternalReportUploadServiceBase} implementation for importing external analysis reports. */
@ASolmeRioService(id = "external-report", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service for importing external analysis results.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = ExternalReportUploadService.FORMAT_PARAMETER_NAME, required = true, description =
				"The format of the uploaded report. Supported formats are documented in the Melnevo User Guide."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = ExternalReportUploadService.PATH_PREFIX_PARAMETER_NAME, required = false, description =
				"The path prefix for the uploaded test artifacts.") })
public class ExternalReportUploadService extends ExternalReportUploadServiceBase {

	/** Parameter for the upload format. */
	public static final String FORMAT_PARAMETER_NAME = "format";

	/** Parameter for the path prefix for uploaded test artifacts. */
	public static final String PATH_PREFIX_PARAMETER_NAME = "path-prefix";

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos parseReports(HttpQuery query, CommitDescriptor commit)
			throws ServiceException,
			StorageException {
		// The lookup and type indexes are read at the default branch as of the commit, not at the
		// session's own branch.
		HistoryAccessOption defaultBranchAccessOption = getAccessOptionForDefaultBranch(commit);

		PathLookupIndex lookupIndex = openProjectIndex(PathLookupIndex.class, defaultBranchAccessOption);
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, defaultBranchAccessOption);

		// This also validates the format, so an unsupported format fails here before the check
		// below runs.
		IReportParser reportParser = getReportParser(query, lookupIndex, typeIndex);

		query.requireParameter(FORMAT_PARAMETER_NAME);
		String uploadFormatString = query.getStringParameter(FORMAT_PARAMETER_NAME);
		// An unrecognised name yields null, which is turned into a bad request that quotes the
		// rejected string.
		EReportFormat uploadFormat = EnumUtils.valueOfIgnoreCase(EReportFormat.class,
				uploadFormatString);
		if (uploadFormat == null) {
			throw new BadRequestException("Upload format is not supported: " + uploadFormatString);
		}

		// Runs before extractReports, so an upload whose analyses or tools are not enabled is
		// refused without reading the multi-part data.
		checkParserPreconditions(reportParser);

		// extractReports throws a bad request when no report part is present; the path prefix is
		// null when the parameter is absent.
		return new ExternalAnalysisImportInfos(
				new ExternalAnalysisImportInfoReport(extractReports(query), query.getStringParameter(PATH_PREFIX_PARAMETER_NAME),
						uploadFormatString));
	}

	private void checkParserPreconditions(IReportParser reportParser) throws StorageException, PreconditionFailedException {
		// Opened with a null access option, unlike the default-branch indexes, to read the project
		// configuration.
		MetaIndex projectMetaIndex = openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfile analysisProfile = projectConfiguration.getEmbeddedProfile();
		// The parser compares its needs with the embedded profile and uses the project name in
		// what it reports.
		reportParser.checkEnabledAnalysesAndTools(analysisProfile, getServiceInfo().getProjectName());
	}

	private IReportParser getReportParser(HttpQuery query, PathLookupIndex pathLookupIndex, TypeIndex typeIndex)
			throws BadRequestException {
		query.requireParameter(FORMAT_PARAMETER_NAME);
		String uploadFormatString = query.getStringParameter(FORMAT_PARAMETER_NAME);
		EReportFormat uploadFormat = EnumUtils.valueOfIgnoreCase(EReportFormat.class,
				uploadFormatString);
		if (uploadFormat == null) {
			throw new BadRequestException("Upload format is not supported: " + uploadFormatString);
		}
		IReportParser reportParser = ReportParserFactory.createParser(uploadFormat);
		// The parser needs the logger and both indexes set before it is used.
		reportParser.init(getLogger(), pathLookupIndex, typeIndex);

		// Only test report parsers accept a path prefix; for other formats the parameter has no
		// effect on the parser.
		if (reportParser instanceof TestReportParserBase) {
			String pathPrefix = query.getStringParameter(PATH_PREFIX_PARAMETER_NAME);
			// Without the parameter the parser keeps its own default prefix.
			if (pathPrefix != null) {
				((TestReportParserBase) reportParser).setPathPrefix(pathPrefix);
			}
		}
		return reportParser;
	}

}
