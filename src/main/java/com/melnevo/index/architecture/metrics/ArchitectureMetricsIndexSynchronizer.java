package com.melnevo.index.architecture.metrics;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.SerializationUtils;

/**
 * Synchronizes metrics stored in an metrics index into a target index and
 * updates which can use a path based search.
 * 
 */
@ASolmeRioProcessor(description = "Synchronizes architecture metrics into the metrics index.")
public class ArchitectureMetricsIndexSynchronizer extends SolmeRioProcessorBase {

	/** The index containing the metrics that should be used. */
	private MetricsIndex metricsIndex;

	/** The key delta. */
	private KeyDelta metricsDelta;

	/** The metric schema to use. */
	@ASolmeRioFieldParameter(parameter = "metric-schema", attribute = "r-index", description = "The metric schema index.")
	public MetricSchemaIndex metricSchemaIndex;

	/**
	 * The index to store the metrics in.
	 */
	@ASolmeRioFieldParameter(parameter = "architecture-metrics", attribute = "rw-index", description = "The index to store the metrics in.")
	public MetricsIndex architectureMetricsIndex;

	/** The index containing the metric to architecture metric mapping */
	private MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsIndex;

	/** The mapping delta. */
	private KeyDelta metricsToArchitectureMetricsDelta;

	/**
	 * List of metric partitions that have to be synchronized (i.e. only those
	 * from {@link IndexMetricSource}s).
	 */
	private final List<String> metricPartitionNames = new ArrayList<>();

	/**
	 * Default values for metrics in {@link #metricPartitionNames}
	 */
	private final List<byte[]> metricPartitionDefaultValues = new ArrayList<>();

	/** Sets the metrics index and its delta. */
	@ASolmeRioParameter(name = "metrics", minOccurrences = 1, maxOccurrences = 1, description = "The reference to the metrics that are to be synchronized.")
	public void setMetricsIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index containing the metrics.") MetricsIndex metricsIndex,
			@ASolmeRioAttribute(name = "delta", description = "The changes in the metrics index.") KeyDelta metricsDelta) {
		this.metricsIndex = metricsIndex;
		this.metricsDelta = metricsDelta;
	}

	/** Sets the metric to architecture metric mapping index and its delta. */
	@ASolmeRioParameter(name = "metric-to-arch-mapping", minOccurrences = 1, maxOccurrences = 1, description = "The reference to the metrics that are to be synchronized.")
	public void setMetricToArchitectureMetricsIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index containing the metrics.") MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsIndex,
			@ASolmeRioAttribute(name = "delta", description = "The changes in the metrics index.") KeyDelta metricsDelta) {
		this.metricsToArchitectureMetricsIndex = metricsToArchitectureMetricsIndex;
		this.metricsToArchitectureMetricsDelta = metricsDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws StorageException {
		try {
			// Must run first: the removal and update steps below use the partition names and
			// default values it fills.
			fillPartitionDataLists();
		} catch (IOException e) {
			throw new StorageException(e);
		}

		// Removals run before updateEntries, so a path that is removed and re-added in one run
		// ends with its new values.
		if (!metricsToArchitectureMetricsDelta.getDeletedKeys().isEmpty()) {
			removeDeletedArchitecturePathMetrics();
		}

		if (!metricsDelta.getDeletedKeys().isEmpty()) {
			removeOutdatedEntries(metricsDelta.getDeletedKeysAsStrings());
		}
		updateEntries();

		return null;
	}

	/**
	 * Metric source i matches schema entry i, so entry i supplies the default for that source's
	 * partition. Defaults are serialized once to be written as raw bytes.
	 */
	private void fillPartitionDataLists() throws StorageException, IOException {
		List<IMetricSource> metricSources = metricSchemaIndex.getMetricSources();
		MetricDirectorySchema schema = metricSchemaIndex.getSchema(false);
		for (int i = 0; i < metricSources.size(); i++) {
			if (metricSources.get(i) instanceof IndexMetricSource) {
				metricPartitionNames.add(((IndexMetricSource) metricSources.get(i)).getMetricPartition());
				byte[] defaultValue = SerializationUtils.serializeToByteArray((Serializable) schema.getEntry(i).getValueType().getDefaultValue());
				metricPartitionDefaultValues.add(defaultValue);
			}
		}
	}

	/**
	 * Removes all now deleted architecture values.
	 */
	private void removeDeletedArchitecturePathMetrics() throws StorageException {
		// Only deleted mapping keys whose first part is an architecture artifact path count. That
		// first part, reduced by stripNoMappingSuffix, names the architecture entry to remove.
		List<String> architecturePathsToDelete = CollectionUtils.filterAndMap(
				metricsToArchitectureMetricsDelta.getDeletedKeysAsStrings(), ArchitectureMetricsUtils::isArchitectureArtifactPath,
				key -> stripNoMappingSuffix(MetricsToArchitectureMetricsMappingIndex.splitMapping(key)[0]));
		architectureMetricsIndex.removeEntries(architecturePathsToDelete, metricPartitionNames);
	}

	/** Removes all entries that are outdated. */
	private void removeOutdatedEntries(List<String> deletedMetricKeys) throws StorageException {
		// Deleted metric keys are used as mapping prefixes, and the second part of each found
		// mapping is the architecture path to clear.
		List<String> mappingKeys = metricsToArchitectureMetricsIndex.getMappingsStartingWith(deletedMetricKeys);
		List<String> architecturePaths = CollectionUtils.map(mappingKeys,
				key -> MetricsToArchitectureMetricsMappingIndex.splitMapping(key)[1]);

		architectureMetricsIndex.removeEntries(architecturePaths, metricPartitionNames);
	}

	/**
	 * Updates all entries that must be updated.
	 */
	private void updateEntries() throws StorageException {
		// Delta keys carry a partition prefix; stripping it merges a path changed in several
		// partitions into one key.
		Set<String> addedOrChangedKeys = stripPrefixesAndMakeDistinct(
				new ArrayList<String>(metricsDelta.getAddedOrChangedKeysAsStrings()));
		// Paths whose mapping changed need new values even when their metrics did not change.
		List<String> architectureMetricPaths = CollectionUtils.filterAndMap(metricsToArchitectureMetricsDelta.getAddedOrChangedKeysAsStrings(),
				ArchitectureMetricsUtils::isArchitectureArtifactPath, this::extractMetricPath);
		addedOrChangedKeys.addAll(architectureMetricPaths);
		// A fixed order, so index k lines up in changedKeys, metrics and mappings.
		List<String> changedKeys = new ArrayList<>(addedOrChangedKeys);
		List<byte[]> metrics = getMetricValues(changedKeys);
		List<List<String>> mappings = getMappingForKeys(changedKeys);

		for (int partitionIndex = 0; partitionIndex < metricPartitionNames.size(); partitionIndex++) {
			PairList<String, byte[]> values = new PairList<>();
			for (int keyIndex = 0; keyIndex < changedKeys.size(); keyIndex++) {
				List<String> mappedPaths = mappings.get(keyIndex);
				if (mappedPaths == null) {
					continue;
				}
				byte[] rawMetricValue = getRawMetricValue(changedKeys, metrics, partitionIndex, keyIndex);
				mappedPaths.stream().map(this::stripNoMappingSuffix).forEach(path -> values.add(path, rawMetricValue));
			}
			architectureMetricsIndex.setRawValues(values, metricPartitionNames.get(partitionIndex));
		}
	}

	private String extractMetricPath(String key) {
		return ArchitectureMetricsUtils
				.removeArchitecturePathPrefix(MetricsToArchitectureMetricsMappingIndex.splitMapping(key)[0]);
	}

	/** Reduces paths marked as having no mapping to the part before the source segment. */
	private String stripNoMappingSuffix(String path) {
		if (path.contains(MetricsToArchitectureMetricsMappingIndex.NO_MAPPINGS)) {
			// Example: "a/b/-src-/c" containing the marker becomes "a/b/". Without "/-src-/", the
			// whole path gets a trailing "/".
			return path.split("/-src-/")[0] + "/";
		}
		return path;
	}

	/** Removes the partition prefix of the given keys */
	private static Set<String> stripPrefixesAndMakeDistinct(List<String> keys) {
		return new HashSet<>(CollectionUtils.map(keys, MetricsIndex::removePartitionPrefix));
	}

	/** Reads the metrics for all combinations of the given inputs. */
	private List<byte[]> getMetricValues(List<String> addedOrChangedKeys) throws StorageException {
		// Partition-major order: all keys for the first partition, then all keys for the next.
		// getRawMetricValue relies on this.
		PairList<String, String> partitionAndPaths = new PairList<>();
		for (String partition : metricPartitionNames) {
			for (String key : addedOrChangedKeys) {
				partitionAndPaths.add(partition, key);
			}
		}

		return metricsIndex.getRawValues(partitionAndPaths);
	}

	/**
	 * Returns the mappings for the given keys.
	 * 
	 * @see MetricsToArchitectureMetricsMappingIndex
	 * @return A list with a sublist for each key in the given order
	 *         respectively.
	 */
	private List<List<String>> getMappingForKeys(List<String> metricKeys) throws StorageException {
		List<List<String>> mapping = new ArrayList<>();
		for (String key : metricKeys) {
			// Each key is a prefix scan of its own, so one key can yield many mapped paths.
			List<String> combinedKeys = metricsToArchitectureMetricsIndex.getMappingsStartingWith(key);
			mapping.add(CollectionUtils.map(combinedKeys,
					combinedKey -> MetricsToArchitectureMetricsMappingIndex.splitMapping(combinedKey)[1]));
		}

		return mapping;
	}

	/**
	 * Retrieves the metric or the default value if it is not set for the
	 * current partition and key.
	 */
	private byte[] getRawMetricValue(List<String> changedKeys, List<byte[]> metrics, int partitionIndex, int keyIndex) {
		// With 3 keys, partition 1 and key 2, the value sits at 1 * 3 + 2 = 5.
		byte[] metric = metrics.get(partitionIndex * changedKeys.size() + keyIndex);
		if (metric == null) {
			// A missing value falls back to the partition default, so every mapped path still gets
			// a value.
			return metricPartitionDefaultValues.get(partitionIndex);
		}
		return metric;
	}

}
