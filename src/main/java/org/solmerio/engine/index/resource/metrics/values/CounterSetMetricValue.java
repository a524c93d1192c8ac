package org.solmerio.engine.index.resource.metrics.values;

import java.util.Optional;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Class combining a {@link CounterSet} instance, which represents the current counter
 * set of this metric, and a {@link MetricDirectorySchemaEntry}, which contains the
 * metric's schema.
 */
public class CounterSetMetricValue extends MetricValueBase<CounterSet<?>> {

	/** @see MetricValueBase#MetricValueBase(MetricDirectorySchemaEntry, Optional) */
	public CounterSetMetricValue(MetricDirectorySchemaEntry schemaEntry,
			Optional<CounterSet<?>> value) {
		// The counter set is kept as given. No numeric form is derived from it.
		super(schemaEntry, value);
	}

	/** @see IMetricValue#getValueType() */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.COUNTER_SET;
	}

	/** Counter set metrics cannot be converted to a single double value. */
	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		// Reached only for a present value. getValueAsDouble and getValueAsDoubleForRating return
		// empty for an absent counter set, but throw for every color once a value is present.
		throw new UnsupportedOperationException(
				"Counter set metrics cannot be aggregated to a single doulbe value.");
	}
}
