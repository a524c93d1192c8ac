/*
 * Answers a GET for a uniform path with the metric assessment of that path under a named threshold
 * configuration, as a list of group assessments serialized for HTTP. processQuery checks that the
 * configuration parameter is present and then delegates to
 * computeAssessmentResultAndHandleFailures. That method calls the static computeAssessmentResult
 * with the service's storage info and logger, and turns configuration errors into either an empty
 * list or an internal error. The static method derives an evaluation day and an optional baseline
 * history option from the request and hands both to MetricAssessmentComputation. The content hash
 * mixes in the threshold configuration index hash, so it changes whenever that index hash changes.
 */
package com.melnevo.service.metrics.assessment;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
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
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Service that computes the assessment result for a threshold configuration
 * as a list of group assessments.
 */
@ASolmeRioService(id = "metric-assessment", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides a list of metrics and their assessment for a given path and threshold configuration")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List of Assessments of Metric Threshold Groups", description = "Returns a list of assessments for the given uniform path")
@ASolmeRioServiceParameterDocs({
		// The name here is the constant "configurationName", so documentation and the parameter
		// lookups below share one string.
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = MetricAssessmentService.THRESHOLD_CONFIGURATION_PARAMETER, description = "Id of the metric threshold configuration.", required = true),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = MetricAssessmentService.BASELINE_PARAMETER, description = "The timestamp used as baseline for trends. If this parameter is missing, no trend is computed.") })
public class MetricAssessmentService extends ResourceServiceBase {

	/**
	 * Name of the parameter that carries the configuration name.
	 */
	public static final String THRESHOLD_CONFIGURATION_PARAMETER = "configurationName";

	/**
	 * Parameter, timestamp of baseline for trend differences
	 */
	public static final String BASELINE_PARAMETER = "baseline";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws ServiceException, StorageException {

		// computeAssessmentResult reads this parameter without a default, so its presence is
		// checked before any computation starts.
		query.requireParameter(THRESHOLD_CONFIGURATION_PARAMETER);
		return serializeObjectToHttp(computeAssessmentResultAndHandleFailures(
				query, uniformPath, historyAccessOption), query);
	}

	/**
	 * Call
	 * {@link #computeAssessmentResult(HttpQuery, IStorageInfo, String, HistoryAccessOption, ILogger)}
	 * and handle exceptions.
	 */
	protected List<GroupAssessment> computeAssessmentResultAndHandleFailures(
			HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption) throws BadRequestException,
			ServiceException, StorageException {
		try {
			// The same service info serves as storage access and as the logger source; because the
			// computation is static and public, other callers can supply their own storage info
			// and logger.
			return computeAssessmentResult(query, getServiceInfo(), uniformPath,
					historyAccessOption, getServiceInfo().getLogger());
		} catch (MetricThresholdConfigurationException e) {
			// Only configuration failures are handled here; BadRequest, Service and Storage
			// exceptions propagate to the caller unchanged.
			return handleMetricThresholdConfigurationException(query, e);
		}
	}

	/**
	 * Handles a failed assessment computation, for example because the
	 * threshold configuration is broken. If the requested configuration is the
	 * _Sidebar Default_, the error is logged and an empty result is returned;
	 * otherwise the error is rethrown.
	 */
	private List<GroupAssessment> handleMetricThresholdConfigurationException(
			HttpQuery query, MetricThresholdConfigurationException exception)
			throws ServiceException {
		// Only this exact, case-sensitive name gets the lenient treatment; any other configuration
		// name fails loudly.
		String defaultConfigurationName = "Sidebar Default";
		// Calling equals on the literal means a null parameter value simply compares false instead
		// of throwing.
		if (defaultConfigurationName.equals(query
				.getStringParameter(THRESHOLD_CONFIGURATION_PARAMETER))) {
			getLogger().error("Sidebar assessment computation failed", exception);
			// An empty list is serialized as an empty result, so the sidebar request succeeds even
			// though the error is only logged.
			return Collections.emptyList();
		}

		// The original exception is kept as the cause, so the configuration error stays visible to
		// the caller.
		throw new InternalServiceException(exception);
	}

	/**
	 * Compute assessment result for the given path as a list of group
	 * assessments.
	 */
	public static List<GroupAssessment> computeAssessmentResult(HttpQuery query,
			IStorageInfo storageInfo, String uniformPath,
			HistoryAccessOption historyAccessOption, ILogger logger)
			throws BadRequestException, ServiceException, StorageException,
			MetricThresholdConfigurationException {

		String thresholdConfigurationName = query
				.getStringParameter(THRESHOLD_CONFIGURATION_PARAMETER);
		// This is null when no usable baseline was given, and the null is passed through to
		// computeAssessment to mean that no trend is computed.
		HistoryAccessOption baselineHistoryOption = retrieveBaselineHistoryAccessOption(
				query, historyAccessOption);

		// At head, the evaluation day is today at midnight. For a time-travel request it is the
		// start of the requested day; for example, a mid-afternoon timestamp becomes midnight of
		// that same day.
		Date evaluationDate = DateUtils.getNowWithoutTime();
		if (!historyAccessOption.isReadHead()) {
			evaluationDate = DateUtils.truncateToBeginOfDay(new Date(historyAccessOption
					.getTimestamp()));
		}

		MetricAssessmentComputation assessmentComputation = new MetricAssessmentComputation(
				thresholdConfigurationName, evaluationDate, storageInfo, logger);
		return assessmentComputation.computeAssessment(uniformPath,
				historyAccessOption, baselineHistoryOption);
	}

	/**
	 * Retrieve history access option for baseline from query if requested
	 */
	private static HistoryAccessOption retrieveBaselineHistoryAccessOption(HttpQuery query,
			HistoryAccessOption historyAccessOption) throws BadRequestException {
		// A missing baseline yields the default -1.
		long baselineTimestamp = query.getLongParameter(BASELINE_PARAMETER, -1);

		// Zero and negative values are treated like a missing parameter; for example, baseline=0
		// returns null and no trend is computed.
		if (baselineTimestamp <= 0) {
			return null;
		}

		// The baseline stays on the branch of the current request; only the timestamp differs.
		return HistoryAccessOption.readTimestamp(historyAccessOption.getBranchName(),
				baselineTimestamp);
	}

	/** {@inheritDoc} */
	@Override
	public String generateContentHash(HttpQuery query) throws StorageException {
		// The base hash and the configuration index hash are concatenated and then digested, so a
		// change to either one gives a different MD5 value.
		return Digester.createMD5Digest(super.generateContentHash(query)
				+ MetricThresholdConfigurationIndex.createContentHash(getServiceInfo()));
	}

	/** Simple holder for a uniform path and an assessment result. */
	private static final class UniformPathWithResult {

		/** The uniform path. */
		private final String uniformPath;

		/** The assessment result derived from the path. */
		private final List<GroupAssessment> groups;

		/** Constructor. */
		public UniformPathWithResult(String uniformPath, List<GroupAssessment> groups) {
			this.uniformPath = uniformPath;
			this.groups = groups;
		}
	}

}
