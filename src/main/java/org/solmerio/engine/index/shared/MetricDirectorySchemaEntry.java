package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.EnumSet;

/** Describes one metric of a {@link MetricDirectorySchema}. */
public class MetricDirectorySchemaEntry implements Serializable {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** How the values of a metric are aggregated over the children of a directory. */
	public enum EAggregation {

		/** The values are added. */
		SUM,

		/** The values (counter sets or assessments) are united. */
		UNION
	}

	/** The id of the metric. */
	private final String metricId;

	/** The name of the metric shown to the user. */
	private final String name;

	/** The aggregation (may be <code>null</code> for no aggregation). */
	private final EAggregation aggregation;

	/** The type of the values. */
	private final EMetricValueType valueType;

	/** The properties of the metric. */
	private final EnumSet<EMetricProperty> properties;

	/** Constructor. */
	public MetricDirectorySchemaEntry(String metricId, String name, EAggregation aggregation,
			EMetricValueType valueType, EnumSet<EMetricProperty> properties) {
		this.metricId = metricId;
		this.name = name;
		this.aggregation = aggregation;
		this.valueType = valueType;
		this.properties = EnumSet.noneOf(EMetricProperty.class);
		if (properties != null) {
			this.properties.addAll(properties);
		}
	}

	/** Returns the id. */
	public String getMetricId() {
		return metricId;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the aggregation. */
	public EAggregation getAggregation() {
		return aggregation;
	}

	/** Returns the type of the values. */
	public EMetricValueType getValueType() {
		return valueType;
	}

	/** Returns the properties. */
	public EnumSet<EMetricProperty> getProperties() {
		return EnumSet.copyOf(properties);
	}
}
