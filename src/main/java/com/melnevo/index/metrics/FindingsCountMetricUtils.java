/*
 * Turns tracked findings stored per uniform path into per-path metric values.
 * createPathToFindingsMap fills a ListMap from the tracked findings index, and persistMetrics then
 * consumes that map. It clears deleted paths from the metrics index and writes, for each
 * EMetricCategory, a findings count and a counter of category names for every remaining path.
 * Findings whose id is a key of the blacklist index are dropped before counting. The ALL category
 * keeps every remaining finding, while each other category keeps only findings whose assessment
 * equals that category's traffic light color.
 */
package com.melnevo.index.metrics;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.analyses.EMetricCategory;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/** Shared utility methods for findings count metrics. */
public class FindingsCountMetricUtils {

    /** Populate {@code uniformPathToTrackedFindings} map of the affected paths and their findings. */
    public static void createPathToFindingsMap(TrackedFindingsIndex trackedFindingsIndex,
                                               List<String> affectedPaths,
                                               ListMap<String, TrackedFinding> uniformPathToTrackedFindings)
            throws StorageException {
        // The returned list is matched to affectedPaths by position, so entry i belongs to path i.
        // A null entry is skipped, which leaves that path without any key in the map.
        List<ArrayList<TrackedFinding>> trackedFindings = trackedFindingsIndex.getValues(affectedPaths);
        for (int i = 0; i < affectedPaths.size(); ++i) {
            if (trackedFindings.get(i) != null) {
                uniformPathToTrackedFindings.addAll(affectedPaths.get(i), trackedFindings.get(i));
            }
        }
    }

    /** Persists the findings count and findings summary metrics for each metrics category. */
    public static void persistMetrics(
            MetricsIndex metricsIndex,
            FindingBlacklistIndex blacklistIndex,
            Set<String> deletedKeys,
            ListMap<String, TrackedFinding> uniformPathToTrackedFindings
    ) throws StorageException {
        // Deleted paths lose their stored values under every category id. collectFindingsData also
        // skips these paths, so they are not written back afterwards.
        metricsIndex.removeEntries(deletedKeys, EMetricCategory.ALL_IDS);

        // The count and summary maps are pre-filled below with one empty PairList per category.
        // This lets collectFindingsData append without null checks, and it means setValues always
        // gets a list, even when no path remains.
        Map<EMetricCategory, PairList<String, Double>> findingsCounts = new HashMap<>();
        Map<EMetricCategory, PairList<String, CounterSet<String>>> findingsSummaries = new HashMap<>();
        // This map is scratch space: its entries are overwritten for each path, and it is not read
        // after the loop.
        Map<EMetricCategory, List<TrackedFinding>> trackedFindings = new HashMap<>();

        for (EMetricCategory metricsCategory : EMetricCategory.values()) {
            findingsCounts.put(metricsCategory, new PairList<>());
            findingsSummaries.put(metricsCategory, new PairList<>());
        }

        collectFindingsData(
                deletedKeys,
                findingsCounts,
                findingsSummaries,
                trackedFindings,
                blacklistIndex,
                uniformPathToTrackedFindings
        );

        for (EMetricCategory metricsCategory : EMetricCategory.values()) {
            metricsIndex.setValues(findingsCounts.get(metricsCategory), metricsCategory.getFindingsCountId());
            metricsIndex.setValues(findingsSummaries.get(metricsCategory), metricsCategory.getFindingsSummaryId());
        }
    }

    /** Collects the non-blacklisted findings counts and summaries per path and metrics category. */
    private static void collectFindingsData(
            Set<String> deletedKeys,
            Map<EMetricCategory, PairList<String, Double>> findingsCounts,
            Map<EMetricCategory, PairList<String, CounterSet<String>>> findingsSummaries,
            Map<EMetricCategory, List<TrackedFinding>> trackedFindings,
            FindingBlacklistIndex blacklistIndex,
            ListMap<String, TrackedFinding> uniformPathToTrackedFindings
    ) throws StorageException {
        // The blacklist index is keyed by finding id, so its full key set is loaded once and
        // reused for every path.
        Set<String> blacklistedFindingIds = new HashSet<>(blacklistIndex.getAllKeys());

        for (String key : uniformPathToTrackedFindings.getKeys()) {
            if (deletedKeys.contains(key)) {
                continue;
            }
            // Blacklisted findings are removed here, before any category split, so no count or
            // summary includes them.
            List<TrackedFinding> allFindings = uniformPathToTrackedFindings.getCollection(key).stream()
                    .filter(finding -> !blacklistedFindingIds.contains(finding.getId()))
                    .collect(Collectors.toList());

            for (EMetricCategory metricsCategory : EMetricCategory.values()) {
                trackedFindings.put(metricsCategory, getFindingsForMetricsCategory(metricsCategory, allFindings));
            }

            for (EMetricCategory metricsCategory : EMetricCategory.values()) {
                List<TrackedFinding> findings = trackedFindings.get(metricsCategory);
                // For example, a path with three non-blacklisted findings, two of which have one
                // color, gets 3.0 under ALL and 2.0 under that color's category.
                findingsCounts.get(metricsCategory).add(key, (double) findings.size());
                findingsSummaries.get(metricsCategory).add(key, createFindingsSummary(findings));
            }
        }
    }

    /**
     * Filters findings based on the metrics category.
     *
     * @see org.solmerio.engine.index.configuration.analyses.EMetricCategory
     */
    private static List<TrackedFinding> getFindingsForMetricsCategory(EMetricCategory metricsCategory,
                                                                      List<TrackedFinding> allFindings) {
        // For ALL, the shared list is returned as is, without a copy.
        if (metricsCategory.equals(EMetricCategory.ALL)) {
            return allFindings;
        }
        return getFindingsOfColor(allFindings, metricsCategory.getTrafficLightColor());
    }

    /** Filters traffic light color findings.*/
    private static List<TrackedFinding> getFindingsOfColor(List<TrackedFinding> findings,
                                                           ETrafficLightColor trafficLightColor) {
        // Assessment and traffic light color are enum values, so identity comparison matches the
        // same constant.
        return CollectionUtils.filter(findings, finding -> finding.getAssessment() == trafficLightColor);
    }

    /**
     * Summarizes categories.
     */
    private static CounterSet<String> createFindingsSummary(List<TrackedFinding> findings) {
        CounterSet<String> summary = new CounterSet<>();
        // For example, findings with category names A, A and B give a summary of A=2 and B=1, and
        // an empty list gives an empty summary.
        findings.forEach(finding -> summary.inc(finding.getCategoryName()));
        return summary;
    }
}
