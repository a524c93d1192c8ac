/*
 * Serves an SVG badge for one metric at the requested path, reusing the metric table computation
 * of MetricTableService. The query is first checked for exactly one "metrics" parameter. The table
 * entry whose relative path equals the requested path is then chosen, and its first metric is
 * handed to one shared MetricBadgeCreator. A missing entry or a template read failure is reported
 * as an internal service error.
 */
package com.melnevo.service.metrics.badge;

import com.melnevo.service.metrics.assessment.MetricAssessment;
import com.melnevo.service.metrics.table.MetricTableService;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

@ASolmeRioService(id = "metric-badge.svg", scopes = {ESolmeRioServiceScope.PROJECT}, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "A service which creates badges for a metric with its value/assessment.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SVG", description = "Returns a SVG badge.")
@ASolmeRioServiceParameterDoc(methods = {EHttpMethod.GET}, name = "metrics",
		description = "The metric name that will be evaluated, only one is allowed.",
		required = true
)
public class MetricBadgeService extends MetricTableService {

	// One creator instance serves every request to this service.
	private static final MetricBadgeCreator METRIC_BADGE_CREATOR = new MetricBadgeCreator();

	@Override
	protected HttpResult processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
									  boolean recursive) throws ServiceException, StorageException {
		// Rejects bad parameter counts before any metric table is computed.
		checkQuery(query);

		List<MetricTableEntry> metricTableEntries = computeMetricTable(query, uniformPath, historyAccessOption);
		// The table can hold entries for other paths, so only an entry whose relativePath exactly
		// equals the requested path is used.
		MetricTableEntry uniformPathMetricTableEntry = metricTableEntries.stream().filter(
				entry -> uniformPath.equals(entry.relativePath)).findFirst().orElse(null);
		if (uniformPathMetricTableEntry == null) {
			throw new InternalServiceException("No metric found for uniform path \"" + uniformPath + "\"");
		}

		// Takes the entry's first metric; checkQuery has allowed exactly one metrics parameter.
		MetricAssessment metricAssessment = uniformPathMetricTableEntry.metrics.get(0);

		try {
			return new HttpResult(EMimeType.SVG, METRIC_BADGE_CREATOR.createBadge(metricAssessment));
		} catch (IOException e) {
			throw new InternalServiceException("Template of metric badge could not be found", e);
		}
	}

	private static void checkQuery(HttpQuery query) throws BadRequestException {
		String[] metricsParameters = query.getParameters().get("metrics");

		// Both an absent parameter and a count other than one are rejected; two values, for
		// example, give "Request had 2 metrics parameters".
		if (metricsParameters == null || metricsParameters.length != 1) {
			int parameterCount = 0;

			if (metricsParameters != null) {
				parameterCount = metricsParameters.length;
			}

			throw new BadRequestException(
					"Request had " + parameterCount + " " + "metrics" +
							" parameters. Required is exactly one parameter!");
		}
	}
}
