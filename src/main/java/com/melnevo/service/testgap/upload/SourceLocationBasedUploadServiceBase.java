package com.melnevo.service.testgap.upload;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;

import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

/**
 * Base class of the uploads of traces whose entries (features of type T, e.g. profiler method ids) are
 * mapped to source locations; the mapped methods count as covered. The uploaded reports are the
 * multi-part parameter "report"; the results go into a session that is committed at once.
 */
public abstract class SourceLocationBasedUploadServiceBase<T> extends SessionBasedExternalAnalysisServiceBase {

	/** Name of the parameter of the uploaded reports. */
	public static final String REPORT_PARAMETER_NAME = "report";

	/** {@inheritDoc} */
	@Override
	protected HttpResult processSafe(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkExternalUpload();
		query.checkMethod(EHttpMethod.POST);
		List<LazyMultiPartContent> reports = query.getMultiPartData(REPORT_PARAMETER_NAME);
		if (reports == null || reports.isEmpty()) {
			throw new BadRequestException("No report was uploaded in the parameter " + REPORT_PARAMETER_NAME);
		}
		Set<T> features = new HashSet<>();
		for (LazyMultiPartContent report : reports) {
			features.addAll(parseContent(new String(report.asByteArray(), StandardCharsets.UTF_8),
					report.getFilename()));
		}

		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(ExternalAnalysisImportSessionIndex.class,
				null);
		ExternalAnalysisSessionInfo session = createSession(query, sessionIndex);
		insertImportInfos(sessionIndex, session, doMappingAndCreateImportInfos(
				getAccessOptionForDefaultBranch(session.getArtificialCommit()), features));
		commitSession(sessionIndex, session, query);
		return SUCCESS;
	}

	/** Creates the coverage of a file whose given methods were executed. */
	protected ExternalAnalysisImportInfo<?> createImportInfo(long timestamp, String uniformPath,
			List<SourceLocation> locations) {
		LineCoverageInfo coverage = new LineCoverageInfo(timestamp, true);
		for (SourceLocation location : locations) {
			coverage.addLineCoverage(
					IntStream.rangeClosed(location.getRegion().getStart(), location.getRegion().getEnd()),
					ELineCoverage.FULLY_COVERED);
		}
		return new ExternalAnalysisImportInfoLineCoverage(uniformPath, coverage);
	}

	/** Returns the features of an uploaded report. */
	protected abstract Set<T> parseContent(String content, String fileName);

	/** Maps the features to source locations (with the indexes at the given time) and creates the coverage. */
	protected abstract ExternalAnalysisImportInfos doMappingAndCreateImportInfos(
			HistoryAccessOption historyAccessOption, Set<T> features) throws StorageException;
}
