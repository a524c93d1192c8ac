/*
 * Answers a GET with the time course of one threshold addressed directly by its group name and
 * display name within a named configuration. Unlike the metric-and-path variant, no configuration
 * is loaded and no matching happens here. The two names are wrapped as given into a
 * MetricThresholdIdentifier and passed, together with the base class's start and end dates, to
 * computeThresholdPath. That method reports configuration failures as InternalServiceException.
 * The content hash is inherited unchanged from the base class.
 */
package com.melnevo.service.metrics.threshold_path;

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
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service which computes
 * {@link com.melnevo.index.metrics.threshold.MetricThresholdTimeCourse} for a
 * threshold identified via group name and display name.
 */
@ASolmeRioService(id = "metric-threshold-path-for-threshold", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides the time course for a given metric threshold configuration and metric.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Metric Thresholds", description = "Returns the metric thresholds")
@ASolmeRioServiceParameterDocs({
		// The literal "configuration" equals the base class's
		// THRESHOLD_CONFIGURATION_NAME_PARAMETER, which is read below.
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "configuration", description = "Metric threshold configuration.", required = true),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = MetricThresholdPathForThresholdService.THRESHOLD_GROUP_NAME_PARAMETER, description = "Threshold group name.", required = true),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = MetricThresholdPathForThresholdService.THRESHOLD_DISPLAY_NAME_PARAMETER, description = "Threshold display name.", required = true),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = MetricThresholdPathServiceBase.TIMESPAN_START_DATE_PARAMETER, description = "Start timestamp of timespan we look for."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = MetricThresholdPathServiceBase.DAYS_IN_FUTURE_PARAMETER, description = "Number of days to show after the time travel date.") })
public class MetricThresholdPathForThresholdService extends
		MetricThresholdPathServiceBase {

	/**
	 * Name of the parameter that carries the threshold group name for the
	 * threshold selection by ID tuple.
	 */
	public static final String THRESHOLD_GROUP_NAME_PARAMETER = "thresholdGroupName";

	/**
	 * Name of the parameter that carries the threshold display name for the
	 * threshold selection by ID tuple.
	 */
	public static final String THRESHOLD_DISPLAY_NAME_PARAMETER = "thresholdDisplayName";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws StorageException, ServiceException {

		// Only presence is checked; unlike the metric-and-path service, empty values are not
		// rejected here and reach the computation as they are.
		query.requireParameter(THRESHOLD_CONFIGURATION_NAME_PARAMETER);
		query.requireParameter(THRESHOLD_GROUP_NAME_PARAMETER);
		query.requireParameter(THRESHOLD_DISPLAY_NAME_PARAMETER);

		// Threshold configuration name
		String thresholdConfigurationName = query
				.getStringParameter(THRESHOLD_CONFIGURATION_NAME_PARAMETER);

		// Group name (first part of the identifier)
		String thresholdGroupName = query
				.getStringParameter(THRESHOLD_GROUP_NAME_PARAMETER);

		// Display name (second part of the identifier)
		String thresholdDisplayName = query
				.getStringParameter(THRESHOLD_DISPLAY_NAME_PARAMETER);

		// For example, with daysInFuture=3 the end is three days after the time-travel instant. A
		// "start" older than the oldest repository log entry falls back to that entry. A start and
		// end within the same day are widened by one day into the past before
		// MetricThresholdTimeCourse.createWithinRange runs.
		return computeThresholdPath(thresholdConfigurationName,
				new MetricThresholdIdentifier(thresholdGroupName,
						thresholdDisplayName),
				getStartDateOfTimespan(query, getServiceInfo()),
				getEndDateOfTimespan(query, historyAccessOption),
				historyAccessOption);
	}
}
