package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.index.metrics.assessment.ETrend;

import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * This interface describes all metric computations done based on {@link EvaluatedMetricThreshold}.
 *
 * The metric rating computation may also yield {@link ETrafficLightColor#UNKNOWN}.
 *
 * @param <T>
 *            The value type that is specific to the metric that this holds a computation for.
 */
public interface IMetricComputation<T> {

	/**
	 * Computes the {@link ETrend} representing how the given {@code currentValue} has changed in relation to the
	 * provided {@code baselineValue}
	 *
	 * This method accepts the {@code baselineValue} as an {@link Optional} and returns {@link ETrend#NA} in the case
	 * it's not present.
	 */
	ETrend computeTrend(EvaluatedMetricThreshold threshold, Object currentValue, Optional<?> baselineValue);

	/**
	 * Computes the delta text of the trend for the provided {@code currentValue} and {@code baselineValue}.
	 *
	 * This method accepts the {@code baselineValue} as an {@link Optional} and returns an empty string in the case
	 * it's not present.
	 */
	String computeTrendDeltaText(Object currentValue, Optional<?> baselineValue);

	/**
	 * Computes the metric rating of the given value based on the yellow/red thresholds.
	 *
	 * When the threshold has no thresholds defined, this method returns {@link ETrafficLightColor#UNKNOWN}.
	 */
	ETrafficLightColor computeMetricRating(EvaluatedMetricThreshold threshold, Object value);

	/**
	 * Relays the deviation computation for this metric. Computes the value deviation from the given (first) threshold.
	 *
	 * When the threshold is not defined, this method returns {@code null}.
	 */
	Double computeValueDeviationFromFirstThreshold(EvaluatedMetricThreshold threshold, Object value,
			ETrafficLightColor metricRating);
}
