/*
 * Fills in default values in the metrics index for configured external metrics that have no value
 * for a file. process() collects the configured external metric IDs and keeps the index metric
 * sources whose partition matches one of them. It maps each such partition to the default value of
 * its schema entry. It then drops deleted files from those partitions and hands the partition/path
 * pairs of added or changed files to updateMetrics, which reads the current values and writes
 * defaults only where a value is null.
 */
package com.melnevo.index.external.metrics;

import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Writes default values to the metrics index for external metrics whose values
 * are missing.
 */
@ASolmeRioProcessor(description = "A synchronizer that makes sure the values for external metrics are updated correctly.")
public class ExternalMetricsSynchronizer extends ContentIndexInputProcessorBase {

    /** The metrics index. */
    @ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The metrics index.", optional = false)
    public MetricsIndex metricsIndex;

    /** The metric schema index. */
    @ASolmeRioFieldParameter(parameter = "metric-schema", attribute = "r-index", description = "The metric schema index.", optional = false)
    public MetricSchemaIndex metricSchemaIndex;

    @Override
    public Object process() throws SolmeRioException {
        Set<String> globallyAvailableExternalMetricIds = new HashSet<>(CollectionUtils.map(
                CustomExternalMetricsConfiguration.getCustomExternalMetrics(), definition -> definition.getMetricId()));

        UnmodifiableList<MetricDirectorySchemaEntry> entries = metricSchemaIndex.getSchema(false).getEntries();
        List<IMetricSource> sources = metricSchemaIndex.getMetricSources();
        // Only sources backed by an index take part; other metric source kinds are dropped here.
        List<IndexMetricSource> indexMetricSources = CollectionUtils.filterAndMap(sources,
                source -> source instanceof IndexMetricSource, source -> (IndexMetricSource) source);
        
        // Each schema entry is found by the source's position in the unfiltered sources list, so
        // entries and sources must line up index by index. If two matching sources share a
        // partition, toMap throws IllegalStateException.
        Map<String, Serializable> partitionToDefaultMapping = indexMetricSources.stream()
                .filter(source -> globallyAvailableExternalMetricIds.contains(source.getMetricPartition()))
                .collect(Collectors.toMap(
                        source -> source.getMetricPartition(), 
                        source -> (Serializable) entries.get(sources.indexOf(source)).getValueType().getDefaultValue()));
        
        // Deletions are limited to the external metric partitions, so other metrics of a deleted
        // file are not touched here.
        metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(), partitionToDefaultMapping.keySet());

        List<String> changedFiles = contentDelta.getAddedOrChangedKeysAsStrings();
        // Pairs each selected partition with each changed path; these pairs are the lookup keys
        // for the missing-value check.
        PairList<String, String> partitionAndPaths = MetricsIndex.buildPartitionAndPathList(
                new ArrayList<>(partitionToDefaultMapping.keySet()), changedFiles);
        updateMetrics(partitionToDefaultMapping, partitionAndPaths);

        return null;
    }

    /**
     * Writes the given default metric values to the metrics index for all entries that are currently empty.
     */
    protected void updateMetrics(Map<String, Serializable> partitionToDefaultMapping, PairList<String, String> partitionAndPaths)
            throws StorageException {

        // The loop below treats values.get(i) as belonging to pair i of partitionAndPaths, so both
        // lists must be in the same order.
        List<Object> values = metricsIndex.getValues(partitionAndPaths);

        Map<String, PairList<String, Serializable>> correctedValues = new HashMap<>();

        for (int i = 0; i < values.size(); ++i) {
            Object value = values.get(i);
            // Only missing values are replaced; existing values, even ones equal to the default,
            // are left as they are.
            if (value == null) {
                String partitionName = partitionAndPaths.getFirst(i);
                // Groups corrections per partition so that each partition needs one write.
                // Example: pairs (A,f1), (A,f2), (B,f1) with values null, 5, null give
                // A:[f1→defaultA] and B:[f1→defaultB].
                PairList<String, Serializable> newValues = correctedValues.computeIfAbsent(partitionName, x -> new PairList<>());
                newValues.add(partitionAndPaths.getSecond(i), partitionToDefaultMapping.get(partitionName));
            }
        }

        // A partition with no null values never gets a key, so it causes no write.
        for (String partition : correctedValues.keySet()) {
            metricsIndex.setValues(correctedValues.get(partition), partition);
        }
    }
}
