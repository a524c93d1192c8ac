package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.index.metrics.assessment.ETrend;

import java.util.EnumSet;
import java.util.Optional;
import java.util.function.BiFunction;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.index.configuration.instance.EAssessmentSpecification;
import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdBase;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Base for typed metric computations. The public entry points are final: they handle a missing
 * baseline or unset thresholds, then cast raw values to T and delegate to the exec hooks. The
 * casts are unchecked, so a value of another type fails only where a subclass uses it.
 */
public abstract class MetricComputationBase<T> implements IMetricComputation<T> {

	private MetricDirectorySchemaEntry schemaEntry;

	/** Constructor. */
	public MetricComputationBase(MetricDirectorySchemaEntry schemaEntry) {
		this.schemaEntry = schemaEntry;
	}

	/** Computes a trend. */
	protected abstract ETrend execComputeTrend(EvaluatedMetricThreshold threshold, T currentChangeValue,
			T baselineValue);

	/**
	 * Factory method for creating appropriate metric computations for values.
	 */
	public static IMetricComputation<?> createInstance(IMetricValue<?> metricValue) {
		return createInstance(metricValue.getSchemaEntry());
	}

	/**
	 * Factory method for creating appropriate metric computations for value types.
	 */
	public static IMetricComputation<?> createInstance(MetricDirectorySchemaEntry schemaEntry) {
		EnumSet<EMetricProperty> metricProperties = schemaEntry.getProperties();
		// Quality-neutral metrics are unassessed unless they are also size metrics; a metric with
		// both properties is handled by its value type.
		if (metricProperties.contains(EMetricProperty.QUALITY_NEUTRAL)
				&& !metricProperties.contains(EMetricProperty.SIZE_METRIC)) {
			return new UnassessedMetricComputation();
		}
		switch (schemaEntry.getValueType()) {
		case NUMERIC:
			return new NumericMetricComputation(schemaEntry);
		case ASSESSMENT:
			return new AssessmentMetricComputation(schemaEntry);
		// Value types other than numeric and assessment get no rating, trend or deviation.
		default:
			return new UnassessedMetricComputation();
		}
	}

	/** Returns the metric schema entry. */
	public MetricDirectorySchemaEntry getSchemaEntry() {
		return schemaEntry;
	}

	/** Returns whether an evaluation option is set. */
	public boolean isEvaluationOptionSet(MetricThresholdBase threshold, EThresholdEvaluationOption evaluationOption) {
		return threshold.getEvaluationOptions().contains(evaluationOption);
	}

	@Override
	public final ETrend computeTrend(EvaluatedMetricThreshold threshold, Object currentValue,
			Optional<?> baselineValue) {
		// An empty baseline returns before any cast, so the hooks never receive a missing
		// baseline.
		if (baselineValue.isEmpty()) {
			return ETrend.NA;
		}
		return execComputeTrend(threshold, (T) currentValue, (T) baselineValue.get());
	}

	@Override
	public final String computeTrendDeltaText(Object currentValue, Optional<?> baselineValue) {
		if (baselineValue.isEmpty()) {
			return "";
		}
		return execComputeTrendDeltaText((T) currentValue, (T) baselineValue.get());
	}

	/** Computes the trend delta text. */
	protected abstract String execComputeTrendDeltaText(T currentChangeValue, T baselineValue);

	/**
	 * Maps a value to a traffic light color result based on the given thresholds.
	 *
	 * <li>If one of the thresholds is not set, it is not used for determining the color.</li>
	 * <li>If no threshold is set, the result is {@link ETrafficLightColor#UNKNOWN}.</li>
	 */
	@Override
	public final ETrafficLightColor computeMetricRating(EvaluatedMetricThreshold threshold, Object value) {
		// This check runs before the raw value is wrapped, so no metric value is built when there
		// is nothing to compare against.
		if (!threshold.isAnyThresholdSet()) {
			return ETrafficLightColor.UNKNOWN;
		}
		IMetricValue<?> wrappedMetricValue = MetricValueBase.createWithRawValue(schemaEntry, value);
		return execComputeMetricRating(threshold, wrappedMetricValue);
	}

	/** {@link #computeMetricRating(EvaluatedMetricThreshold, Object)}. */
	protected abstract ETrafficLightColor execComputeMetricRating(EvaluatedMetricThreshold threshold,
			IMetricValue<?> wrappedMetricValue);

	/** Returns whether the "low is bad" flag is set for this metric type. */
	protected boolean isLowIsBad(EvaluatedMetricThreshold threshold) {
		return threshold.getAssessmentSpecification().isLowIsBad(getSchemaEntry());
	}

	/**
	 * Maps two metric values to a traffic light color result when two different values are to be used for
	 * RED/YELLOW/GREEN comparisons.
	 *
	 * If one of the thresholds is not set, it is not used for determining the color.
	 */
	protected ETrafficLightColor getRatingColor(EvaluatedMetricThreshold threshold,
			double valueForComparisonWithYellowThreshold, double valueForComparisonWithRedThreshold) {
		Double thresholdYellow = threshold.getThresholdYellow();
		Double thresholdRed = threshold.getThresholdRed();

		EAssessmentSpecification assessmentSpecification = threshold.getAssessmentSpecification();
		BiFunction<Double, Double, Boolean> exceedsThresholdFunction = assessmentSpecification
				.createExceedsThresholdFunction(schemaEntry);

		// Red is checked before yellow, so a value past both thresholds rates red. A threshold
		// that is not set is skipped, and green is the result when no set threshold is exceeded.
		if ((thresholdRed != null)
				&& exceedsThresholdFunction.apply(thresholdRed, valueForComparisonWithRedThreshold)) {
			return ETrafficLightColor.RED;
		}

		if ((thresholdYellow != null)
				&& exceedsThresholdFunction.apply(thresholdYellow, valueForComparisonWithYellowThreshold)) {
			return ETrafficLightColor.YELLOW;
		}

		return ETrafficLightColor.GREEN;
	}

	/** {@inheritDoc} */
	@Override
	public final Double computeValueDeviationFromFirstThreshold(EvaluatedMetricThreshold threshold, Object value,
			ETrafficLightColor metricRating) {
		// The value must be non-null even where the result would be null.
		CCSMAssert.isNotNull(value);

		// Only yellow and red ratings have a deviation; green and unknown give null.
		if (!threshold.isAnyThresholdSet() || !CommonUtils.isOneOf(metricRating, ETrafficLightColor.YELLOW, ETrafficLightColor.RED)) {
			return null;
		}

		// The deviation is measured from yellow when it is set, else from red. With yellow 10, red
		// 20 and a rated value of 25, the result is 15. The absolute difference keeps it positive
		// whichever direction counts as bad.
		ETrafficLightColor colorOfFirstThreshold = getColorOfFirstThreshold(threshold);
		double valueOfFirstThreshold = getValueOfThreshold(threshold, colorOfFirstThreshold);
		IMetricValue<?> wrappedMetricValue = MetricValueBase.createWithRawValue(schemaEntry, value);
		double metricValue = wrappedMetricValue.getValueAsDoubleForRating(colorOfFirstThreshold).get();
		return Math.abs(valueOfFirstThreshold - metricValue);
	}

	/**
	 * Determines and returns which threshold is the first, i.e. lowest, on the scale: Yellow or Red
	 */
	private static ETrafficLightColor getColorOfFirstThreshold(EvaluatedMetricThreshold threshold) {
		// Callers must make sure a threshold is set first; otherwise this throws.
		if (threshold.isYellowThresholdSet()) {
			return ETrafficLightColor.YELLOW;
		}
		if (threshold.isRedThresholdSet()) {
			return ETrafficLightColor.RED;
		}
		throw new IllegalStateException("No threshold is specified");
	}

	private static double getValueOfThreshold(EvaluatedMetricThreshold threshold, ETrafficLightColor thresholdColor) {
		if (thresholdColor == ETrafficLightColor.YELLOW) {
			// Unboxes the threshold. Only called with the color whose threshold was just found to
			// be set.
			return threshold.getThresholdYellow();
		}
		if (thresholdColor == ETrafficLightColor.RED) {
			return threshold.getThresholdRed();
		}
		throw new IllegalArgumentException("Illegal color: " + thresholdColor);
	}

}
