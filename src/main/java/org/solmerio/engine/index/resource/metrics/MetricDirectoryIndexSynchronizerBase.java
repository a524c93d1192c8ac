package org.solmerio.engine.index.resource.metrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the processors maintaining a metric directory index: the metric
 * values of files and, aggregated over their children, of all directories up to
 * the root (the empty path); the architecture tree ends at its own root
 * {@link ArchitectureMetricsUtils#ARCHITECTURES_PREFIX}. A directory keeps the values of each child and
 * aggregates them as the schema says (numbers are summed, counter sets and
 * assessments united).
 */
public abstract class MetricDirectoryIndexSynchronizerBase extends SolmeRioProcessorBase {

	/** The metric schema (set by {@link #aggregateMetrics}). */
	private MetricDirectorySchema schema;

	/** The sources of the metrics of the schema (set by {@link #aggregateMetrics}). */
	private List<IMetricSource> sources;

	/** The number of public metrics, which come first in the schema (set by {@link #aggregateMetrics}). */
	private int publicMetricCount;

	/** The index of the values of the hidden metrics (null if the hidden metrics are not kept apart). */
	private MetricDirectoryIndex hiddenMetricDirectoryIndex;

	/** Returns an entry with the default value of each metric of the schema. */
	public static MetricDirectoryEntry createMetricDirectoryEntryWithDefaultValue(String uniformPath,
			MetricDirectorySchema schema) {
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath, schema);
		Object[] values = entry.getValues();
		for (int i = 0; i < values.length; i++) {
			values[i] = schema.getEntry(i).getValueType().getDefaultValue();
		}
		return entry;
	}

	/**
	 * Updates the index: the given files get the given values (null removes the
	 * file), and their directories up to the root are aggregated again. The values of
	 * the public metrics are stored in the index, those of the hidden ones in the
	 * hidden metric directory index, if there is one. Returns the changed (not
	 * removed) entries with the public values.
	 */
	protected PairList<String, MetricDirectoryEntry> updateDirectories(MetricDirectoryIndex index, MetricDirectorySchema schema,
			Map<String, Object[]> fileValues) throws StorageException {
		Map<String, MetricDirectoryEntry> entries = new LinkedHashMap<>();
		List<String> removed = new ArrayList<>();
		for (Map.Entry<String, Object[]> file : fileValues.entrySet()) {
			String path = file.getKey();
			Object[] values = file.getValue();
			if (values == null) {
				removed.add(path);
			} else {
				MetricDirectoryEntry entry = new MetricDirectoryEntry(path, schema);
				entry.setValues(values);
				entries.put(path, entry);
			}
			String childPath = path;
			while (!childPath.isEmpty() && !childPath.equals(ArchitectureMetricsUtils.ARCHITECTURES_PREFIX)) {
				String parentPath = UniformPathUtils.getParentPath(childPath);
				if (removed.remove(parentPath)) {
					entries.put(parentPath, createMetricDirectoryEntryWithDefaultValue(parentPath, schema));
				}
				MetricDirectoryEntry parent = getEntry(index, schema, entries, parentPath);
				if (values == null) {
					parent.getChildMetricsMap().remove(childPath);
				} else {
					parent.setChildMetrics(childPath, entries.get(childPath).getValues());
				}
				values = aggregate(schema, parent.getChildMetricsMap().values());
				completeAggregatedValues(values);
				if (parent.getChildMetricsMap().isEmpty() && !parentPath.isEmpty()) {
					values = null;
					removed.add(parentPath);
					entries.remove(parentPath);
				} else {
					parent.setValues(values);
				}
				childPath = parentPath;
			}
		}
		index.removeValues(removed);
		PairList<String, MetricDirectoryEntry> changed = new PairList<>();
		for (MetricDirectoryEntry entry : entries.values()) {
			changed.add(entry.getUniformPath(), slice(entry, 0, publicMetricCount));
		}
		index.setValues(changed);
		if (hiddenMetricDirectoryIndex != null) {
			PairList<String, MetricDirectoryEntry> hidden = new PairList<>();
			for (MetricDirectoryEntry entry : entries.values()) {
				hidden.add(entry.getUniformPath(), slice(entry, publicMetricCount, schema.size()));
			}
			hiddenMetricDirectoryIndex.removeValues(removed);
			hiddenMetricDirectoryIndex.setValues(hidden);
		}
		return changed;
	}

	/** Returns an entry with the values (and child values) of the entry from one position to another. */
	private static MetricDirectoryEntry slice(MetricDirectoryEntry entry, int from, int to) {
		MetricDirectoryEntry result = new MetricDirectoryEntry(entry.getUniformPath(), new MetricDirectorySchema());
		result.setValues(Arrays.copyOfRange(entry.getValues(), Math.min(from, entry.getValues().length), to));
		for (Map.Entry<String, Object[]> child : entry.getChildMetricsMap().entrySet()) {
			result.setChildMetrics(child.getKey(),
					Arrays.copyOfRange(child.getValue(), Math.min(from, child.getValue().length), to));
		}
		return result;
	}

	/** Appends the hidden values (and child values) of the entry, if there are any, to its public ones. */
	private MetricDirectoryEntry addHiddenValues(MetricDirectoryEntry entry) throws StorageException {
		MetricDirectoryEntry hidden = null;
		if (entry != null && hiddenMetricDirectoryIndex != null) {
			hidden = hiddenMetricDirectoryIndex.getValue(entry.getUniformPath());
		}
		if (hidden == null) {
			return entry;
		}
		entry.setValues(CollectionUtils.concatenateArrays(entry.getValues(), hidden.getValues()));
		for (Map.Entry<String, Object[]> child : entry.getChildMetricsMap().entrySet()) {
			Object[] hiddenChild = hidden.getChildMetricsMap().getOrDefault(child.getKey(), new Object[0]);
			child.setValue(CollectionUtils.concatenateArrays(child.getValue(), hiddenChild));
		}
		return entry;
	}

	/**
	 * Computes the metric values of the files changed in the metrics delta (as the
	 * sources of the metric schema say), aggregates them into the metric directory
	 * index (the hidden metrics into the hidden metric directory index, if one is
	 * given) and, if a trend index and a commit are given, adds the changed entries
	 * to the trend.
	 */
	protected void aggregateMetrics(MetricSchemaIndex metricSchemaIndex, MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectoryIndex hiddenMetricDirectoryIndex, MetricTrendIndex metricTrendIndex, CommitDescriptor commit,
			MetricsIndex metricsIndex, KeyDelta metricsDelta) throws SolmeRioException {
		schema = metricSchemaIndex.getSchema(false);
		sources = metricSchemaIndex.getMetricSources();
		publicMetricCount = hiddenMetricDirectoryIndex == null ? schema.size()
				: metricSchemaIndex.getPublicSchema().size();
		this.hiddenMetricDirectoryIndex = hiddenMetricDirectoryIndex;
		Map<String, Object[]> fileValues = new LinkedHashMap<>();
		for (String path : getPaths(metricsDelta.getAllKeysAsStrings())) {
			fileValues.put(path, computeValues(metricsIndex, path));
		}
		PairList<String, MetricDirectoryEntry> changed = updateDirectories(metricDirectoryIndex, schema, fileValues);
		if (metricTrendIndex != null && commit != null) {
			for (int i = 0; i < changed.size(); i++) {
				metricTrendIndex.addEntry(changed.getFirst(i), commit, changed.getSecond(i).getValues());
			}
		}
	}

	/** Returns the metric values of the file, or null if the index has none of them. */
	private Object[] computeValues(MetricsIndex metricsIndex, String path) throws StorageException {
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

	/**
	 * Completes the aggregated values of a directory: computes the values of the
	 * metrics that divide two other metrics.
	 */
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

	/** Returns the entry of a directory, from the changed entries, the index or new. */
	private MetricDirectoryEntry getEntry(MetricDirectoryIndex index, MetricDirectorySchema schema,
			Map<String, MetricDirectoryEntry> entries, String path) throws StorageException {
		MetricDirectoryEntry entry = entries.get(path);
		if (entry == null) {
			entry = addHiddenValues(index.getValue(path));
			if (entry == null) {
				entry = createMetricDirectoryEntryWithDefaultValue(path, schema);
			}
			entries.put(path, entry);
		}
		return entry;
	}

	/** Aggregates the values of the children as the schema says. */
	private static Object[] aggregate(MetricDirectorySchema schema, Iterable<Object[]> childValues) {
		Object[] result = createMetricDirectoryEntryWithDefaultValue("", schema).getValues();
		for (int i = 0; i < schema.size(); i++) {
			MetricDirectorySchemaEntry schemaEntry = schema.getEntry(i);
			if (schemaEntry.getAggregation() == null) {
				continue;
			}
			for (Object[] values : childValues) {
				if (i < values.length && values[i] != null) {
					result[i] = aggregate(result[i], values[i]);
				}
			}
		}
		return result;
	}

	/** Aggregates two values: numbers are summed, counter sets and assessments united. */
	@SuppressWarnings("unchecked")
	private static Object aggregate(Object aggregate, Object value) {
		if (aggregate instanceof Number && value instanceof Number) {
			return ((Number) aggregate).doubleValue() + ((Number) value).doubleValue();
		}
		if (aggregate instanceof CounterSet && value instanceof CounterSet) {
			CounterSet<Object> result = new CounterSet<>();
			result.add((CounterSet<Object>) aggregate);
			result.add((CounterSet<Object>) value);
			return result;
		}
		if (aggregate instanceof Assessment && value instanceof Assessment) {
			Assessment result = new Assessment();
			for (ETrafficLightColor color : ETrafficLightColor.values()) {
				result.add(color, ((Assessment) aggregate).getColorFrequency(color)
						+ ((Assessment) value).getColorFrequency(color));
			}
			return result;
		}
		return aggregate;
	}

	/** Returns the paths among the keys (without duplicates). */
	protected static Set<String> getPaths(List<String> metricsKeys) {
		return MetricsIndex.getUniformPaths(metricsKeys);
	}
}
