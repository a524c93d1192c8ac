package com.melnevo.service.metrics.treemap.builder;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Builds a treemap of the frequency of findings: the more findings a file has, the more intense its color.
 * The metric schema is that of the index; entries without a value of the area metric are left out.
 */
public class FindingsTreeMapBuilder extends NumericValueTreeMapBuilderBase<Integer> {

	/** The findings. */
	private final List<TrackedFinding> findings;

	/** Constructor. */
	public FindingsTreeMapBuilder(List<TrackedFinding> findings, Pattern includePattern,
			MetricDirectoryIndex metricDirectoryIndex, int areaMetricIndex, Color baseColor, ILogger logger) {
		super(includePattern, null, metricDirectoryIndex, null, areaMetricIndex, 0, baseColor, logger);
		this.findings = findings;
	}

	/**
	 * {@inheritDoc} Counts the findings of each file below the prefix; a file below an architecture component (its
	 * combined path) gets the findings of the file it stands for.
	 */
	@Override
	protected Map<String, Integer> calculateValues(String pathPrefix) throws StorageException {
		Map<String, Integer> findingsByFile = new HashMap<>();
		for (TrackedFinding finding : findings) {
			findingsByFile.merge(finding.getLocation().getUniformPath(), 1, Integer::sum);
		}
		Map<String, Integer> counts = new HashMap<>();
		for (String uniformPath : metricDirectoryIndex.getKeysStartingWith(pathPrefix)) {
			counts.put(uniformPath, findingsByFile.getOrDefault(
					ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath), 0));
		}
		return counts;
	}
}
