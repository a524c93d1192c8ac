package org.solmerio.engine.index.resource.metrics.values;

import java.util.Optional;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/***
 * Class combining a {@link Long} instance, which represents a point in
 * time for this metric, and a {@link MetricDirectorySchemaEntry}, which
 * contains the metric's schema.
 */
public class TimestampMetricValue extends MetricValueBase<Long> {

	/** @see MetricValueBase#MetricValueBase(MetricDirectorySchemaEntry, Optional) */
	public TimestampMetricValue(MetricDirectorySchemaEntry schemaEntry, Optional<Long> value) {
		// The Long is stored unchanged. It is only widened to double when read as a number.
		super(schemaEntry, value);
	}

	/** @see IMetricValue#getValueType() */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.TIMESTAMP;
	}

	/**
	 * Returns the raw value as double.
	 * 
	 * @see MetricValueBase#getPresentValueAsDouble(ETrafficLightColor)
	 */
	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		// Widening long to double is exact only up to 2^53. Larger values are rounded. The color
		// is ignored.
		return getRawValue();
	}
}
