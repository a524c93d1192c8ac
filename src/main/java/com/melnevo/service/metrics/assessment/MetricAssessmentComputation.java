/*
 * Computes traffic-light assessments of a path's metric values against a named threshold
 * configuration, using the configuration valid at a fixed evaluation date. Both public entry
 * points look up the configuration interval, build an evaluation context for the path and history
 * option, and return an empty result when the path has no metric directory entry at the current
 * option. computeAssessment rates every metric of every transitive threshold group and gives each
 * group the dominant color of its metrics, while computeSingleAssessment rates one identified
 * threshold. For each threshold the evaluated form is resolved at the evaluation date, current and
 * baseline values are read through the context, and a computation chosen from the current value's
 * type yields rating, deviation and trend.
 */
package com.melnevo.service.metrics.assessment;

import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.computation.IMetricComputation;
import com.melnevo.index.metrics.assessment.computation.MetricComputationBase;
import com.melnevo.index.metrics.assessment.context.IMetricEvaluationContext;
import com.melnevo.index.metrics.assessment.context.MetricEvaluationContext;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationInterval;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Use case: This class encapsulates the computation of an assessment.
 */
public class MetricAssessmentComputation {

	/** Storage to load the data for metric evaluation. */
	private final IStorageInfo storageInfo;

	/** Configuration name to be used for assessment computation. */
	private final String thresholdConfigurationName;

	/** Date used for evaluation. */
	private final Date evaluationDate;

	/** Used for logging errors during the assessment computation. */
	private final ILogger logger;

	/** Constructor */
	public MetricAssessmentComputation(String thresholdConfigurationName, Date evaluationDate, IStorageInfo storageInfo,
			ILogger logger) {
		// All four fields are final and set only here, so one instance always assesses against the
		// same configuration name, evaluation date and storage.
		this.storageInfo = storageInfo;
		this.thresholdConfigurationName = thresholdConfigurationName;
		this.evaluationDate = evaluationDate;
		this.logger = logger;
	}

	/**
	 * Computes the assessment result for the current file and history access option(s).
	 * 
	 * @param path
	 *            the uniform path to assess
	 * @param historyAccessOption
	 *            to access a particular revision / point in time
	 * @param baselineHistoryAccessOption
	 *            to access the baseline revision / point in time
	 */
	public List<GroupAssessment> computeAssessment(String path, HistoryAccessOption historyAccessOption,
			HistoryAccessOption baselineHistoryAccessOption)
			throws ServiceException, StorageException, MetricThresholdConfigurationException {
		// The interval is looked up by configuration name and evaluation date, and the assertion
		// requires that a matching interval was found before any evaluation starts.
		MetricThresholdConfigurationInterval thresholdConfigurationInterval = ProjectThresholdConfigurationUtils
				.getConfigurationInterval(thresholdConfigurationName, evaluationDate, storageInfo);
		CCSMAssert.isNotNull(thresholdConfigurationInterval);

		// The context binds storage, path and logger; both history options are set before the
		// existence check so later value reads see them.
		IMetricEvaluationContext evaluationContext = new MetricEvaluationContext(storageInfo, path, logger);
		evaluationContext.setCurrentHistoryAccessOption(historyAccessOption);
		evaluationContext.setBaselineHistoryAccessOption(baselineHistoryAccessOption);
		// A path without a metric directory entry at the current option yields an empty list
		// instead of groups filled with unavailable-metric stubs.
		if (!evaluationContext.doesMetricDirectoryEntryExistAtCurrentAccessOption()) {
			return CollectionUtils.emptyList();
		}

		return createMetricGroupAssessmentResult(thresholdConfigurationInterval, evaluationContext);
	}

	/**
	 * Computes the assessment for a single metric defined by the threshold identifier for the current file and history
	 * access option.
	 */
	public Optional<MetricAssessment> computeSingleAssessment(String path,
			MetricThresholdIdentifier thresholdIdentifier, HistoryAccessOption historyAccessOption)
			throws StorageException, BadRequestException, MetricThresholdConfigurationException {
		MetricThresholdConfigurationInterval thresholdConfigurationInterval = ProjectThresholdConfigurationUtils
				.getConfigurationInterval(thresholdConfigurationName, evaluationDate, storageInfo);
		CCSMAssert.isNotNull(thresholdConfigurationInterval);

		IMetricEvaluationContext evaluationContext = new MetricEvaluationContext(storageInfo, path, logger);
		// Unlike computeAssessment, only the current history option is set here; no baseline
		// option is given to the context.
		evaluationContext.setCurrentHistoryAccessOption(historyAccessOption);

		if (!evaluationContext.doesMetricDirectoryEntryExistAtCurrentAccessOption()) {
			return Optional.empty();
		}

		// Calls the identifier-based overload directly, so only the one named threshold is
		// evaluated and no group rating is computed.
		return Optional.of(createMetricAssessmentResult(thresholdConfigurationInterval, evaluationContext,
				thresholdIdentifier));
	}

	/** Creates the assessment for all metric threshold groups of the configuration at the evaluation date. */
	private List<GroupAssessment> createMetricGroupAssessmentResult(
			MetricThresholdConfigurationInterval thresholdConfigurationInterval,
			IMetricEvaluationContext evaluationContext) throws BadRequestException,
					MetricThresholdConfigurationException {
		List<GroupAssessment> result = new ArrayList<GroupAssessment>();
		// The configuration in force at the evaluation date is taken from the interval and its
		// groups are expanded transitively; the result holds one GroupAssessment per group, in
		// that order.
		List<MetricThresholdGroup> thresholdGroups = thresholdConfigurationInterval
				.getConfigurationAtDate(evaluationDate).computeTransitiveMetricThresholdGroups();
		for (MetricThresholdGroup thresholdGroup : thresholdGroups) {
			GroupAssessment metricGroupAssessment = createMetricGroupAssessment(thresholdConfigurationInterval,
					thresholdGroup, evaluationContext);
			result.add(metricGroupAssessment);
		}
		return result;
	}

	/** Creates the assessment for a single group. */
	private GroupAssessment createMetricGroupAssessment(
			MetricThresholdConfigurationInterval thresholdConfigurationInterval, MetricThresholdGroup thresholdGroup,
			IMetricEvaluationContext evaluationContext) throws BadRequestException,
					MetricThresholdConfigurationException {
		List<MetricAssessment> thresholdAssessments = new ArrayList<>();
		// A BadRequestException for any single threshold propagates and aborts the whole
		// computation, so no partial list is returned.
		for (MetricThreshold metricThreshold : thresholdGroup.getMetricThresholdList()) {
			MetricAssessment thresholdAssessment = createMetricAssessmentResult(thresholdConfigurationInterval,
					evaluationContext, metricThreshold, thresholdGroup);
			thresholdAssessments.add(thresholdAssessment);
		}
		// The group rating is computed only after all of the group's metric assessments exist,
		// because it folds over their ratings.
		ETrafficLightColor groupRating = aggregateToGroupAssessment(thresholdAssessments);
		return new GroupAssessment(thresholdGroup.getName(), groupRating, thresholdAssessments);
	}

	/** Creates the assessment for a single metric. */
	private MetricAssessment createMetricAssessmentResult(
			MetricThresholdConfigurationInterval thresholdConfigurationInterval,
			IMetricEvaluationContext evaluationContext, MetricThreshold metricThreshold,
			MetricThresholdGroup metricThresholdGroup) throws BadRequestException,
					MetricThresholdConfigurationException {
		// Building an identifier from group and threshold lets the group path and the
		// single-threshold path share one lookup by display name and group name.
		MetricThresholdIdentifier thresholdIdentifier = new MetricThresholdIdentifier(metricThresholdGroup,
				metricThreshold);
		return createMetricAssessmentResult(thresholdConfigurationInterval, evaluationContext, thresholdIdentifier);
	}

	/**
	 * Creates the metric assessment for a single threshold identifier.
	 */
	private MetricAssessment createMetricAssessmentResult(
			MetricThresholdConfigurationInterval thresholdConfigurationInterval,
			IMetricEvaluationContext evaluationContext, MetricThresholdIdentifier metricThresholdIdentifier)
					throws BadRequestException, MetricThresholdConfigurationException {
		// The threshold is evaluated by its display name and group name at the evaluation date; an
		// empty result becomes a BadRequestException naming both.
		Optional<EvaluatedMetricThreshold> evaluatedMetricThreshold = thresholdConfigurationInterval
				.evaluateThresholdWithDefaultLogic(metricThresholdIdentifier.getThresholdDisplayName(),
						metricThresholdIdentifier.getGroupName(), evaluationDate);
		if (!evaluatedMetricThreshold.isPresent()) {
			throw new BadRequestException("Evaluation of threshold failed: "
					+ metricThresholdIdentifier.getThresholdDisplayName() + " of group "
					+ metricThresholdIdentifier.getGroupName());
		}

		// A StorageException from reading metric values is rethrown as a BadRequestException, so
		// callers of this chain only see the two declared exception types.
		try {
			return createMetricAssessment(evaluationContext, evaluatedMetricThreshold.get());
		} catch (StorageException e) {
			throw new BadRequestException("Assessment computation failed", e);
		}
	}

	/** Computes the metric assessment for a single evaluated metric threshold and the evaluation context. */
	@SuppressWarnings("unchecked")
	private MetricAssessment createMetricAssessment(IMetricEvaluationContext evaluationContext,
			EvaluatedMetricThreshold threshold) throws StorageException {
		String metricName = threshold.getMetricName();
		Optional<MetricDirectorySchemaEntry> metricDirectorySchemaEntry = evaluationContext
				.getMetricDirectorySchemaEntry(threshold);

		// Without a schema entry the metric is reported as unavailable with a fixed text and
		// nothing is logged, unlike the missing-value case below.
		if (!metricDirectorySchemaEntry.isPresent()) {
			return createAssessmentForUnavailableMetric(metricName, threshold, "Metric not available");
		}

		@SuppressWarnings("rawtypes")
		IMetricValue currentValue = MetricValueBase.createWithOptional(metricDirectorySchemaEntry.get(),
				evaluationContext.getMetricValueAtCurrentHistoryAccessOption(threshold));
		// Here the metric exists in the schema but has no value for this path, so the message
		// names the metric and the threshold path and is also logged as an error.
		if (!currentValue.isValuePresent()) {
			String message = String.format("Metric '%s' not available for path: %s", metricName,
					evaluationContext.getThresholdPath(threshold));
			logger.error(message);
			return createAssessmentForUnavailableMetric(metricName, threshold, message);
		}

		// The baseline value is read without a presence check; it is passed on as it is, beside
		// the current value, for the trend computation.
		@SuppressWarnings("rawtypes")
		IMetricValue baselineValue = MetricValueBase.createWithOptional(metricDirectorySchemaEntry.get(),
				evaluationContext.getMetricValueAtBaselineHistoryAccessOption(threshold));
		return createMetricAssessment(threshold, currentValue, baselineValue);
	}

	/**
	 * Creates the assessment for a single metric.
	 * 
	 * @param threshold
	 *            the threshold which is evaluated
	 * @param currentValue
	 *            for the metric and current history context
	 * @param baselineValue
	 *            for the metric and the history context which is used as baseline (e.g. used for trend computation)
	 */
	@SuppressWarnings("unchecked")
	private static MetricAssessment createMetricAssessment(EvaluatedMetricThreshold threshold,
			@SuppressWarnings("rawtypes") IMetricValue currentValue,
			@SuppressWarnings("rawtypes") IMetricValue baselineValue) {
		// The presence assertion restates the precondition already ensured by the caller's check
		// before this call.
		CCSMAssert.isNotNull(threshold);
		CCSMAssert.isTrue(currentValue.isValuePresent(), "value is missing");

		// The computation logic is chosen from the current value, so the baseline is interpreted
		// with the same logic.
		@SuppressWarnings("rawtypes")
		IMetricComputation computationLogic = MetricComputationBase
				.createInstance(currentValue);

		// Trend and trend delta text both compare the current raw value with the baseline value;
		// the trend additionally depends on the threshold.
		ETrend trend = computationLogic.computeTrend(threshold, currentValue.getRawValue(),
				baselineValue.get());
		String trendDeltaText = computationLogic.computeTrendDeltaText(currentValue.getRawValue(),
				baselineValue.get());

		// The rating is computed first because the deviation from the first threshold takes that
		// rating as an input.
		ETrafficLightColor metricRating = computationLogic.computeMetricRating(threshold,
				currentValue.getRawValue());
		Double deviationFromThreshold = computationLogic.computeValueDeviationFromFirstThreshold(threshold,
				currentValue.getRawValue(), metricRating);

		return new MetricAssessment(currentValue, metricRating, deviationFromThreshold, trend, trendDeltaText,
				threshold);
	}

	/** Creates the stub assessment for an unavailable metric. */
	private static MetricAssessment createAssessmentForUnavailableMetric(String metricName,
			EvaluatedMetricThreshold metricThreshold, String assessmentDescription) {
		// The stub reports a numeric metric with SUM aggregation, no properties and no value, "0"
		// in both value fields, trend NA, rating UNKNOWN and "-" as delta text.
		return new MetricAssessment(metricName, assessmentDescription, EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.SUM, EnumSet.noneOf(EMetricProperty.class), Optional.empty(),
				"0", "0", null, ETrend.NA, ETrafficLightColor.UNKNOWN, "-", false, metricThreshold);
	}

	/** Aggregates the single metric assessments to a GROUP assessment. */
	private static ETrafficLightColor aggregateToGroupAssessment(List<MetricAssessment> metrics) {
		// The reduction starts from UNKNOWN, so a group without metrics is rated UNKNOWN; for
		// ratings [GREEN, RED] the result is getDominantColor(getDominantColor(UNKNOWN, GREEN),
		// RED).
		return metrics.stream().map(MetricAssessment::getRating).reduce(ETrafficLightColor.UNKNOWN,
				ETrafficLightColor::getDominantColor);
	}

}
