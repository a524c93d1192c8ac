package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.index.metrics.assessment.ETrend;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Computation for assessment metrics: the share of code rated yellow or worse is compared to the yellow threshold, the
 * share of red code to the red threshold. The trend follows the share of code rated yellow or worse.
 */
public class AssessmentMetricComputation extends MetricComputationBase<Assessment> {

	/** Constructor. */
	public AssessmentMetricComputation(MetricDirectorySchemaEntry schemaEntry) {
		super(schemaEntry);
	}

	/** Returns the share of code rated yellow or worse. */
	private double getYellowOrWorseShare(Assessment assessment) {
		return MetricValueBase.createWithRawValue(getSchemaEntry(), assessment)
				.getValueAsDoubleForRating(ETrafficLightColor.YELLOW).get();
	}

	/** {@inheritDoc} */
	@Override
	protected ETrend execComputeTrend(EvaluatedMetricThreshold threshold, Assessment currentChangeValue,
			Assessment baselineValue) {
		return NumericMetricComputation.computeTrend(getYellowOrWorseShare(currentChangeValue),
				getYellowOrWorseShare(baselineValue), isLowIsBad(threshold));
	}

	/** {@inheritDoc} */
	@Override
	protected String execComputeTrendDeltaText(Assessment currentChangeValue, Assessment baselineValue) {
		double delta = 100 * (getYellowOrWorseShare(currentChangeValue) - getYellowOrWorseShare(baselineValue));
		String text = String.format("%.1f%%", delta);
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
