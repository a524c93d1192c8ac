/*
 * Answers a GET with the time course of a single threshold found by metric name and path, not by
 * its identifier. The named configuration is loaded for the request's history access option.
 * MetricThresholdSelectionUtils then picks the best-matching threshold, and its identifier goes to
 * the base class's computeThresholdPath. The start and end dates come from the base class helpers.
 * The response is null when no threshold matches. Configuration failures during selection become
 * internal service errors.
 */
package com.melnevo.service.metrics.threshold_path;

import com.melnevo.index.metrics.threshold.MetricThresholdSelectionUtils;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.util.Optional;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service which computes
 * {@link com.melnevo.index.metrics.threshold.MetricThresholdTimeCourse} for a
 * threshold identified via metric name and path.
 */
@ASolmeRioService(id = "metric-threshold-path-for-metric", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides the time course for a given metric threshold configuration and metric.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Metric Thresholds", description = "Returns the metric thresholds")
@ASolmeRioServiceParameterDocs({
		// The literal "configuration" equals THRESHOLD_CONFIGURATION_NAME_PARAMETER, which the
		// code below reads.
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "configuration", description = "Metric threshold configuration.", required = true),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = MetricThresholdPathForMetricService.METRIC_NAME_PARAMETER, description = "The name of the metric."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = MetricThresholdPathForMetricService.PATH_PARAMETER, description = "Path without the project prefix."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = MetricThresholdPathServiceBase.TIMESPAN_START_DATE_PARAMETER, description = "Start timestamp of timespan we look for."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = MetricThresholdPathServiceBase.DAYS_IN_FUTURE_PARAMETER, description = "Number of days to show after the time travel date.") })
public class MetricThresholdPathForMetricService extends
		MetricThresholdPathServiceBase {

	/**
	 * Name of the parameter that carries the metric name for the threshold
	 * selection by URI.
	 */
	public static final String METRIC_NAME_PARAMETER = "metricName";

	/**
	 * Name of the parameter that carries the path for the threshold selection
	 * by URI.
	 */
	public static final String PATH_PARAMETER = "path";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws StorageException, ServiceException {

		// All three parameters are checked for presence before anything is loaded, so a request
		// without metric name or path is rejected here.
		query.requireParameter(THRESHOLD_CONFIGURATION_NAME_PARAMETER);
		query.requireParameter(METRIC_NAME_PARAMETER);
		query.requireParameter(PATH_PARAMETER);

		String thresholdConfigurationName = query
				.getStringParameter(THRESHOLD_CONFIGURATION_NAME_PARAMETER);
		// Presence alone does not exclude an empty value, so the configuration name is also
		// checked for emptiness before it is used to load a configuration.
		if (StringUtils.isEmpty(thresholdConfigurationName)) {
			throw new BadRequestException("configuration must not be empty.");
		}

		// Metric name and path are not checked for emptiness; they go to threshold matching as
		// given.
		String metricName = query.getStringParameter(METRIC_NAME_PARAMETER);
		String path = query.getStringParameter(PATH_PARAMETER);

		// The configuration is loaded with the request's history access option, the same option
		// that later sets the evaluation date and end of the timespan.
		MetricThresholdConfiguration thresholdConfiguration = ProjectThresholdConfigurationUtils
				.loadThresholdConfiguration(thresholdConfigurationName,
						true, getServiceInfo(), historyAccessOption, true);

		try {
			// An empty Optional means no threshold in the configuration matches this metric and
			// path.
			Optional<MetricThresholdIdentifier> thresholdIdentifier = MetricThresholdSelectionUtils
					.findBestMatchingThresholdInConfiguration(
							thresholdConfiguration, metricName, path);

			if (!thresholdIdentifier.isPresent()) {
				// No match gives a null result instead of an error.
				return null;
			}

			// The start is the "start" parameter if it is not older than the oldest repository log
			// entry, and otherwise that oldest entry. The end is the time-travel instant plus
			// daysInFuture days. If both fall within one day, computeThresholdPath moves the start
			// back one day.
			return computeThresholdPath(thresholdConfigurationName,
					thresholdIdentifier.get(),
					getStartDateOfTimespan(query, getServiceInfo()),
					getEndDateOfTimespan(query, historyAccessOption),
					historyAccessOption);
		} catch (MetricThresholdConfigurationException e) {
			// computeThresholdPath wraps its own configuration failures, so this catch covers the
			// threshold selection above.
			throw new InternalServiceException(e);
		}

	}

	/** {@inheritDoc} */
	@Override
	public String generateContentHash(HttpQuery query) throws StorageException {
		// The threshold configuration index hash is appended to the base class hash, which already
		// includes it, and the result is digested with MD5.
		return Digester.createMD5Digest(super.generateContentHash(query)
				+ MetricThresholdConfigurationIndex.createContentHash(getServiceInfo()));
	}

}
