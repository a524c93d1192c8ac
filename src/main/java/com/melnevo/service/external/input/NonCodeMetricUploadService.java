/*
 * Turns the JSON body of a request, an array of NonCodeMetricsEntry objects, into one process step
 * import info per entry, which getImportInfos hands to the session-based import in
 * SessionBasedExternalResultsImportServiceBase.
 */
package com.melnevo.service.external.input;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProcessStepInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This is the service that allows uploading non code metrics to Melnevo.
 */
@ASolmeRioService(id = NonCodeMetricUploadService.SERVICE_NAME, scopes = {
		ESolmeRioServiceScope.PROJECT }) @ASolmeRioServiceDoc(description = "Allows uploading non-code metrics to Melnevo.") public class NonCodeMetricUploadService
		extends SessionBasedExternalResultsImportServiceBase {

	/** name of the service */
	public static final String SERVICE_NAME = "add-non-code-metrics";

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ExternalAnalysisImportInfos getImportInfos(HttpQuery query) throws ServiceException {
		String content = query.getContent();
		// A null or empty body is rejected as a bad request before any parsing.
		if (StringUtils.isEmpty(content)) {
			throw new BadRequestException("Empty content provided.");
		}

		NonCodeMetricsEntry[] nonCodeMetricEntries = parseObjectFromHttpWithNullCheck(query,
				NonCodeMetricsEntry[].class);
		List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();
		for (NonCodeMetricsEntry nonCodeMetricData : nonCodeMetricEntries) {
			// The entry's getters supply defaults: null content becomes "", null time becomes 0.0,
			// and a missing assessment map becomes an empty Assessment; count is passed on as is
			// and may be null.
			ExternalProcessStepInfo processStep = new ExternalProcessStepInfo(nonCodeMetricData.getContent(),
					nonCodeMetricData.getCount(), nonCodeMetricData.getAssessment(), nonCodeMetricData.getTime());

			// The stored path is prefixed: an entry with path "docs/a.txt" is filed under
			// ExternalProcessStepInfo.PROCESS_PATH_PREFIX joined with "docs/a.txt" by
			// FileSystemUtils.concatenatePaths.
			infos.add(
					new ExternalAnalysisImportInfoProcessStepInfo(nonCodeMetricData.getUniformPath(), processStep));
		}
		return new ExternalAnalysisImportInfos(infos);
	}

}
