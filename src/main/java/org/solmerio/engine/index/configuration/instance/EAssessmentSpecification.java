package org.solmerio.engine.index.configuration.instance;

import java.util.function.BiFunction;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/** How the values of a metric are assessed against its thresholds. */
public enum EAssessmentSpecification {

	/**
	 * High values are bad, unless the metric has the property
	 * {@link EMetricProperty#LOW_IS_BAD}.
	 */
	DEFAULT;

	/** Returns whether low values of the metric are bad. */
	public boolean isLowIsBad(MetricDirectorySchemaEntry schemaEntry) {
		return schemaEntry.getProperties().contains(EMetricProperty.LOW_IS_BAD);
	}

	/**
	 * Returns the function (threshold, value) telling whether the value exceeds the
	 * threshold, i.e. lies on its bad side.
	 */
	public BiFunction<Double, Double, Boolean> createExceedsThresholdFunction(
			MetricDirectorySchemaEntry schemaEntry) {
		if (isLowIsBad(schemaEntry)) {
			return (threshold, value) -> value < threshold;
		}
		return (threshold, value) -> value > threshold;
	}
}
