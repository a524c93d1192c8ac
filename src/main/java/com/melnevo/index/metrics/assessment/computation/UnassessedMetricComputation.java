package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.index.metrics.assessment.ETrend;

import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Computation for unassessed metrics: the rating is unknown, there is no deviation and the trend will be flagged as
 * not available.
 */
public class UnassessedMetricComputation implements IMetricComputation<Object> {
	@Override
	public ETrend computeTrend(EvaluatedMetricThreshold threshold, Object currentValue, Optional<?> baselineValue) {
		// Unassessed metrics have no trend indicator.
		return ETrend.NA;
	}

	/**
	 * Empty text matches what the base class returns without a baseline, so callers can treat both
	 * cases alike.
	 */
	@Override
	public String computeTrendDeltaText(Object currentValue, Optional<?> baselineValue) {
		return "";
	}

	@Override
	public ETrafficLightColor computeMetricRating(EvaluatedMetricThreshold threshold, Object value) {
		return ETrafficLightColor.UNKNOWN;
	}

	@Override
	public Double computeValueDeviationFromFirstThreshold(EvaluatedMetricThreshold threshold, Object rawValue, ETrafficLightColor metricRating) {
		// With no rating there is no threshold to measure from, so this gives null, as the base
		// class does for unrated values.
		return null;
	}
}
