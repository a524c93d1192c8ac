package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.index.metrics.assessment.ETrend;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Computation for numeric metrics: the value is compared to the thresholds, and higher is worse unless low is bad. */
public class NumericMetricComputation extends MetricComputationBase<Double> {

	/** Constructor. */
	public NumericMetricComputation(MetricDirectorySchemaEntry schemaEntry) {
		super(schemaEntry);
	}

	/** {@inheritDoc} */
	@Override
	protected ETrend execComputeTrend(EvaluatedMetricThreshold threshold, Double currentChangeValue,
			Double baselineValue) {
		return computeTrend(currentChangeValue, baselineValue, isLowIsBad(threshold));
	}

	/** Returns the trend from the baseline to the current value, where higher is worse unless low is bad. */
	static ETrend computeTrend(double currentValue, double baselineValue, boolean lowIsBad) {
		int comparison = Double.compare(currentValue, baselineValue);
		if (comparison == 0) {
			return ETrend.EQUAL;
		}
		if ((comparison > 0) == lowIsBad) {
			return ETrend.BETTER;
		}
		return ETrend.WORSE;
	}

	/** {@inheritDoc} */
	@Override
	protected String execComputeTrendDeltaText(Double currentChangeValue, Double baselineValue) {
		double delta = currentChangeValue - baselineValue;
		String text;
		if (delta == Math.rint(delta)) {
			text = Long.toString((long) delta);
		} else {
			text = String.format("%.2f", delta);
		}
		if (delta > 0) {
			return "+" + text;
		}
		return text;
	}

	/** {@inheritDoc} */
	@Override
	protected ETrafficLightColor execComputeMetricRating(EvaluatedMetricThreshold threshold,
			IMetricValue<?> wrappedMetricValue) {
		return getRatingColor(threshold, wrappedMetricValue.getValueAsDoubleForRating(ETrafficLightColor.YELLOW).get(),
				wrappedMetricValue.getValueAsDoubleForRating(ETrafficLightColor.RED).get());
	}
}
