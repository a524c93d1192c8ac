/*
 * Static helpers for custom external metric entries. validateEntries rejects a batch that holds an
 * empty metric id, then, for each analysis profile, opens the metric schema of a project built
 * from that profile and logs a warning for each new id already used as an index metric partition.
 * updateMetricsDescriptionFile validates the new entries, merges them into the stored custom
 * metrics and writes the merged set back. Configuration, trigger and I/O failures are rethrown as
 * InternalServiceException; the two methods share no state.
 */
package com.melnevo.service.external;

import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;
import com.melnevo.service.metrics.schema.GlobalMetricSchemaService;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

public class ExternalMetricsUtils {
    /**
     * Throws BadRequestException only for an empty id; a clash with a metric already present in a
     * profile's schema is only logged, and the method then returns normally.
     */
    public static void validateEntries(MetricSchemaChangeEntry[] schemaEntries, List<AnalysisProfile> allProfiles,
                                       ILogger logger, ISolmeRioServiceInfo serviceInfo) throws StorageException, InternalServiceException, BadRequestException {
        Set<String> newMetricIds = Arrays.stream(schemaEntries).map(entry -> entry.getMetricId())
                .collect(Collectors.toSet());
        // The empty-id check runs before any profile is examined, so one empty id rejects the
        // whole batch and no schema is opened.
        if (newMetricIds.contains("")) {
            throw new BadRequestException(
                    "Tried to add a metric with empty Id. Did not add any metrics from this query.");
        }

        for (AnalysisProfile analysisProfile : allProfiles) {
            try {
                // A separate project partition is built for each profile, so with three profiles
                // the same clashing id can be warned about up to three times.
                SchemaAwareStorageSystem projectPartition = GlobalMetricSchemaService.createDummyProject(
                        analysisProfile, serviceInfo.getSpecificationLoader(), serviceInfo.getGlobalStorageSystem());
                MetricSchemaIndex metricSchemaIndex = projectPartition.openProjectIndex(MetricSchemaIndex.class,
                        "metric-schema", HistoryAccessOption.readHeadUnbranched());
                // Only IndexMetricSource entries carry a metric partition name; other source kinds
                // are skipped, and each partition name equal to a new id yields one warning.
                metricSchemaIndex.getMetricSources().stream().filter(s -> s instanceof IndexMetricSource)
                        .map(s -> ((IndexMetricSource) s).getMetricPartition())
                        .filter(newMetricIds::contains).
                        forEach(name -> logger.warn("The given metricid '" + name +
                                "' is already in use. Metric ids can only be used once."));
            } catch (TriggerCompilationException | ProjectConfigurationException | IOException e) {
                // The first profile whose project cannot be built or read aborts the check for all
                // remaining profiles.
                throw new InternalServiceException(
                        "Error when checking if the given metric id is already in use.", e);
            }
        }
    }

    public static void updateMetricsDescriptionFile(MetricSchemaChangeEntry[] newEntries, ILogger logger) throws InternalServiceException {
        // check new entries
        CustomExternalMetricsConfiguration.validateCustomExternalMetrics(newEntries);

        // Combine all entries and save to filesystem.
        // Equal entries get overwritten
        try {
            // Load existing entries
            HashSet<MetricSchemaChangeEntry> entries = CollectionUtils
                    .asHashSet(CustomExternalMetricsConfiguration.getCustomExternalMetrics());

            // Now add/overwrite with new entries
            for (MetricSchemaChangeEntry entry : newEntries) {
                // HashSet.add keeps an existing equal element, so the old entry is removed first
                // to let the new object take its place; equality is as MetricSchemaChangeEntry
                // defines it.
                if (entries.contains(entry)) {
                    // Delete to have new entry replace old
                    entries.remove(entry);
                    entries.add(entry);
                    logger.warn("Metric '" + entry.getMetricId() + "' already existed, was overwritten.");
                } else {
                    entries.add(entry);
                }
            }

            // save
            CustomExternalMetricsConfiguration.writeCustomMetricsToFile(
                    CollectionUtils.toArray(entries, MetricSchemaChangeEntry.class));
        } catch (SolmeRioException e) {
            // The cause's message is appended so the caller sees why the read or write of the
            // stored metrics failed.
            throw new InternalServiceException(
                    "Error updating external metrics descriptions on the file system: " + e.getMessage(),
                    e);
        }
    }
}
