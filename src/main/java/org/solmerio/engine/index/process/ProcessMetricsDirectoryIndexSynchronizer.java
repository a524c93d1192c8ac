package org.solmerio.engine.index.process;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizerBase;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Computes the metrics of the changed process artifacts from the process metrics index (as the
 * sources of the process metric schema say) and aggregates them into the process metric directory
 * index, as {@link org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizer}
 * does for the code.
 */
@ASolmeRioProcessor(description = "Aggregates the metrics of changed process artifacts into the process metric directory index.")
public class ProcessMetricsDirectoryIndexSynchronizer extends MetricDirectoryIndexSynchronizerBase {

	/** The metric schema with the sources of the metrics. */
	@ASolmeRioFieldParameter(parameter = "process-metric-schema", attribute = "r-index", description = "The metric schema.")
	public MetricSchemaIndex metricSchemaIndex;

	/** The metric directory index to write. */
	@ASolmeRioFieldParameter(parameter = "process-metrics-dir", attribute = "rw-index", description = "The metric directory index.")
	public MetricDirectoryIndex metricDirectoryIndex;

	/** The trend of the metric values, if the project keeps one. */
	@ASolmeRioFieldParameter(parameter = "process-metric-trend", attribute = "rw-index", optional = true, description = "The metric trend index.")
	public MetricTrendIndex metricTrendIndex;

	/** The commit of the analyzed changes. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", optional = true, description = "The commit of the changes.")
	public CommitDescriptor commit;

	/** The metrics of the files. */
	private MetricsIndex metricsIndex;

	/** The delta of the metrics of the files. */
	private KeyDelta metricsDelta;

	/** The metric schema (set by {@link #process()}). */
	private MetricDirectorySchema schema;

	/** The sources of the metrics of the schema (set by {@link #process()}). */
	private List<IMetricSource> sources;

	/** Sets the metrics index and its delta. */
	@ASolmeRioParameter(name = "process-metrics", minOccurrences = 1, maxOccurrences = 1, description = "The metrics and their delta.")
	public void setMetrics(@ASolmeRioAttribute(name = "r-index", description = "The index") MetricsIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta delta) {
		this.metricsIndex = index;
		this.metricsDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		schema = metricSchemaIndex.getSchema(false);
		sources = metricSchemaIndex.getMetricSources();
		Map<String, Object[]> fileValues = new LinkedHashMap<>();
		for (String path : getPaths(metricsDelta.getAllKeysAsStrings())) {
			fileValues.put(path, computeValues(path));
		}
		PairList<String, MetricDirectoryEntry> changed = updateDirectories(metricDirectoryIndex, schema, fileValues);
		if (metricTrendIndex != null && commit != null) {
			for (int i = 0; i < changed.size(); i++) {
				metricTrendIndex.addEntry(changed.getFirst(i), commit, changed.getSecond(i).getValues());
			}
		}
		return null;
	}

	/** Returns the metric values of the file, or null if the index has none of them. */
	private Object[] computeValues(String path) throws StorageException {
		Object[] values = new Object[schema.size()];
		boolean anyValue = false;
		for (int i = 0; i < schema.size() && i < sources.size(); i++) {
			IMetricSource source = sources.get(i);
			Object value = null;
			if (source instanceof IndexMetricSource) {
				value = metricsIndex.getValue(((IndexMetricSource) source).getMetricPartition(), path);
			} else if (source instanceof MetricSchemaProxy.CounterSetKeySizeMetricSource) {
				Object counterSet = metricsIndex.getValue(
						((MetricSchemaProxy.CounterSetKeySizeMetricSource) source).getCounterSetPartition(), path);
				if (counterSet instanceof CounterSet) {
					value = (double) ((CounterSet<?>) counterSet).getKeys().size();
				}
			}
			anyValue |= value != null;
			values[i] = value == null ? schema.getEntry(i).getValueType().getDefaultValue() : value;
		}
		if (!anyValue) {
			return null;
		}
		completeAggregatedValues(values);
		return values;
	}

	/** Computes the values of the metrics that divide two other metrics. */
	@Override
	protected void completeAggregatedValues(Object[] values) {
		for (int i = 0; i < schema.size() && i < sources.size(); i++) {
			if (sources.get(i) instanceof MetricSchemaProxy.DivisionMetricSource) {
				MetricSchemaProxy.DivisionMetricSource division = (MetricSchemaProxy.DivisionMetricSource) sources.get(i);
				values[i] = division.divide(number(values, schema.getValuePosition(division.getDividendMetric())),
						number(values, schema.getValuePosition(division.getDivisorMetric())));
			}
		}
	}

	/** Returns the numeric value at the position (0 if there is none). */
	private static double number(Object[] values, int position) {
		if (position < 0 || !(values[position] instanceof Number)) {
			return 0;
		}
		return ((Number) values[position]).doubleValue();
	}
}
