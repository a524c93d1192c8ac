/*
 * Turns the JSON body of a request, an array of path-plus-metrics entries, into one metrics import
 * info per entry; getImportInfos hands these to the session-based import in
 * SessionBasedExternalResultsImportServiceBase. ExternalMetricsEntry is the payload shape, and its
 * private fields are read directly by the outer class.
 */
package com.melnevo.service.external.input;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetrics;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This is the service that allows uploading metrics to Melnevo.
 */
@ASolmeRioService(id = "add-external-metrics", scopes = {
		ESolmeRioServiceScope.PROJECT }) @ASolmeRioServiceDoc(description = "Allows uploading external metrics to Melnevo.") public class ExternalMetricsUploadService
		extends SessionBasedExternalResultsImportServiceBase {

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

		ExternalMetricsEntry[] findingData = parseObjectFromHttpWithNullCheck(query, ExternalMetricsEntry[].class);
		List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();
		for (ExternalMetricsEntry externalFindingFileData : findingData) {
			PairList<String, Serializable> metrics = new PairList<>();
			// Metrics are copied into the PairList in the map's iteration order; each value is
			// cast to Serializable, so a value that is not Serializable throws ClassCastException
			// here.
			for (Map.Entry<String, Object> entry : externalFindingFileData.metrics.entrySet()) {
				metrics.add(entry.getKey(), (Serializable) entry.getValue());
			}
			// Entries are not merged by path: two entries for "src/a.c" give two separate import
			// infos.
			infos.add(new ExternalAnalysisImportInfoMetrics(externalFindingFileData.path, metrics));
		}
		return new ExternalAnalysisImportInfos(infos);
	}

	/**
	 * Represents all metrics that the analysis has found in the given path.
	 */
	@SuppressWarnings("unused")
	public static class ExternalMetricsEntry {

		/** Uniform path of the file */
		private final String path;

		/** Metrics */
		private final Map<String, Object> metrics;

		/**
		 * Sets all fields
		 */
		public ExternalMetricsEntry(String path, Map<String, Object> metrics) {
			// The given path and map are stored as they are, without checks.
			this.path = path;
			this.metrics = metrics;
		}

	}

}
