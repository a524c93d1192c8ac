package org.solmerio.engine.index.configuration.project;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Collects the metrics of a metric schema (code or process metrics) during
 * project creation: the schema entries and, aligned with them, the sources of
 * the metric values.
 */
public class MetricSchemaProxy {

	/** The schema. */
	private final MetricDirectorySchema schema = new MetricDirectorySchema();

	/** The sources, one per schema entry. */
	private final List<IMetricSource> metricSources = new ArrayList<>();

	/**
	 * Adds a metric. The description is what the metric means; the schema entry
	 * holds id, name, aggregation (may be null), value type and properties.
	 */
	public void addMetric(String metricId, IMetricSource source, String name, String description,
			EMetricValueType valueType, MetricDirectorySchemaEntry.EAggregation aggregation,
			EMetricProperty... properties) {
		EnumSet<EMetricProperty> propertySet = EnumSet.noneOf(EMetricProperty.class);
		for (EMetricProperty property : properties) {
			propertySet.add(property);
		}
		schema.addEntry(new MetricDirectorySchemaEntry(metricId, name, aggregation, valueType,
				propertySet));
		metricSources.add(source);
	}

	/** Creates a source reading the metric from the given partition of the metrics index. */
	public IMetricSource createMetricIndexSource(String metricPartition) {
		return new IndexMetricSource(metricPartition);
	}

	/** Creates a source counting the keys of the counter set in the given partition. */
	public IMetricSource createCounterSetKeySizeMetricSource(String counterSetPartition) {
		return new CounterSetKeySizeMetricSource(counterSetPartition);
	}

	/**
	 * Creates a source dividing the values of two other metrics; the default value
	 * is used when the divisor is 0.
	 */
	public IMetricSource createDivisionMetricSource(String dividendMetric, String divisorMetric,
			double defaultValue) {
		return new DivisionMetricSource(dividendMetric, divisorMetric, defaultValue);
	}

	/** Returns the schema. */
	public MetricDirectorySchema getSchema() {
		return schema;
	}

	/** Returns the sources, one per schema entry. */
	public List<IMetricSource> getMetricSources() {
		return metricSources;
	}

	/** Source counting the keys of a counter set stored in a partition. */
	public static class CounterSetKeySizeMetricSource implements IMetricSource {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1L;

		/** The partition of the counter set. */
		private final String counterSetPartition;

		/** Constructor. */
		public CounterSetKeySizeMetricSource(String counterSetPartition) {
			this.counterSetPartition = counterSetPartition;
		}

		/** Returns the partition of the counter set. */
		public String getCounterSetPartition() {
			return counterSetPartition;
		}
	}

	/** Source dividing the values of two metrics. */
	public static class DivisionMetricSource implements IMetricSource {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1L;

		/** The dividend metric. */
		private final String dividendMetric;

		/** The divisor metric. */
		private final String divisorMetric;

		/** The value used when the divisor is 0. */
		private final double defaultValue;

		/** Constructor. */
		public DivisionMetricSource(String dividendMetric, String divisorMetric, double defaultValue) {
			this.dividendMetric = dividendMetric;
			this.divisorMetric = divisorMetric;
			this.defaultValue = defaultValue;
		}

		/** Returns the value of the division of the given values. */
		public double divide(double dividend, double divisor) {
			if (divisor == 0) {
				return defaultValue;
			}
			return dividend / divisor;
		}

		/** Returns the dividend metric. */
		public String getDividendMetric() {
			return dividendMetric;
		}

		/** Returns the divisor metric. */
		public String getDivisorMetric() {
			return divisorMetric;
		}
	}
}
