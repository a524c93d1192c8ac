package com.melnevo.index.findings.calculation;

import com.melnevo.index.architecture.metrics.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/** Reads the tracked findings below a path, also for the paths of architecture components. */
public class FindingsServiceUtils {

	/**
	 * Returns the tracked findings of the files at or below the path, by file. For an architecture path these are the
	 * findings of the files mapped to the component or below it, by their combined path.
	 */
	public static PairList<String, List<TrackedFinding>> getFindingsArchitectureAware(
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption, String uniformPath,
			ILogger logger) throws StorageException {
		TrackedFindingsIndex findingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class,
				historyAccessOption);
		PairList<String, List<TrackedFinding>> result = new PairList<>();
		if (!ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			for (Pair<String, ArrayList<TrackedFinding>> entry : findingsIndex.getEntriesStartingWith(uniformPath)) {
				if (isAtOrBelow(entry.getFirst(), uniformPath)) {
					result.add(entry.getFirst(), entry.getSecond());
				}
			}
			return result;
		}
		MetricsToArchitectureMetricsMappingIndex mappingIndex = projectStorageSystem
				.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption);
		Map<String, String> combinedPathsByFile = ArchitectureMetricsUtils.getRecursivePathMappings(mappingIndex,
				uniformPath, logger);
		List<String> files = new ArrayList<>(combinedPathsByFile.keySet());
		List<ArrayList<TrackedFinding>> findings = findingsIndex.getValues(files);
		for (int i = 0; i < files.size(); i++) {
			if (findings.get(i) != null) {
				result.add(combinedPathsByFile.get(files.get(i)), findings.get(i));
			}
		}
		return result;
	}

	/** Returns whether the path is the given one or lies below it (the empty path is the root). */
	private static boolean isAtOrBelow(String path, String parentPath) {
		return parentPath.isEmpty() || path.equals(parentPath) || parentPath.endsWith("/")
				|| path.startsWith(parentPath + "/");
	}

	/** Returns the tracked findings at or below the path at the given time, by finding id. */
	public static Map<String, TrackedFinding> getFindingsAtCommit(String uniformPath,
			HistoryAccessOption historyAccessOption, FindingsCalculationInfo calculationInfo) throws StorageException {
		Map<String, TrackedFinding> result = new LinkedHashMap<>();
		for (Pair<String, List<TrackedFinding>> entry : getFindingsArchitectureAware(
				calculationInfo.getProjectStorageSystem(), historyAccessOption, uniformPath,
				calculationInfo.getLogger())) {
			for (TrackedFinding finding : entry.getSecond()) {
				result.put(finding.getId(), finding);
			}
		}
		return result;
	}
}
