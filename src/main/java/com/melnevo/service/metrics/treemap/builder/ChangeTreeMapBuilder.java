package com.melnevo.service.metrics.treemap.builder;

import java.awt.Color;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

import com.melnevo.service.metrics.treemap.TreeMapNode;

/**
 * Builds a treemap of the changes of files between two commits: added files are green, deleted files
 * (taken from the metrics of the start commit) red and edited files blue, the more intense the more often
 * they changed. Unchanged files are white.
 */
public class ChangeTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/** The metrics at the start commit. */
	private final MetricDirectoryIndex startMetricDirectoryIndex;

	/** The logger. */
	private final ILogger logger;

	/** The number of changes by uniform path. */
	private final Map<String, Integer> changeCount;

	/** The uniform paths that exist at the start commit. */
	private final Set<String> startPaths = new HashSet<>();

	/** The uniform paths that exist at the end commit. */
	private final Set<String> endPaths = new HashSet<>();

	/** Constructor. */
	public ChangeTreeMapBuilder(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex startMetricDirectoryIndex, MetricDirectoryIndex endMetricDirectoryIndex,
			MetricDirectorySchema metricDirectorySchema, int areaMetricIndex, ILogger logger,
			Map<String, Integer> changeCount) {
		super(includePattern, excludePattern, endMetricDirectoryIndex, metricDirectorySchema, areaMetricIndex, -1, 0,
				Color.BLUE);
		this.startMetricDirectoryIndex = startMetricDirectoryIndex;
		this.logger = logger;
		this.changeCount = changeCount;
	}

	/** {@inheritDoc} The entries at the end commit and those deleted since the start commit. */
	@Override
	protected List<MetricDirectoryEntry> getEntriesFor(String uniformPath)
			throws StorageException, TreeMapBuilderException {
		PairList<String, MetricDirectoryEntry> endEntries = getEntriesFor(uniformPath, metricDirectoryIndex);
		endPaths.addAll(endEntries.extractFirstList());
		List<MetricDirectoryEntry> entries = endEntries.extractSecondList();
		try {
			PairList<String, MetricDirectoryEntry> startEntries = getEntriesFor(uniformPath, startMetricDirectoryIndex);
			startPaths.addAll(startEntries.extractFirstList());
			for (int i = 0; i < startEntries.size(); i++) {
				if (!endPaths.contains(startEntries.getFirst(i))) {
					entries.add(startEntries.getSecond(i));
				}
			}
		} catch (TreeMapBuilderException e) {
			logger.debug("Path '" + uniformPath + "' did not exist at the start commit");
		}
		return entries;
	}

	/** {@inheritDoc} The change counts range from 0 to the highest count. */
	@Override
	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> entries) {
		double max = 0;
		for (Integer count : changeCount.values()) {
			max = Math.max(max, count);
		}
		return new Pair<>(0d, max);
	}

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		String uniformPath = entry.getUniformPath();
		double area = ((Number) entry.getValueOrDefault(areaMetricIndex, 0d)).doubleValue();
		int changes = changeCount.getOrDefault(uniformPath, 0);
		String tooltip = changes + " changes";
		if (!startPaths.contains(uniformPath) && changes > 0) {
			return new TreeMapNode(uniformPath, area, "Added, " + tooltip, Color.GREEN);
		}
		if (!endPaths.contains(uniformPath)) {
			return new TreeMapNode(uniformPath, area, "Deleted, " + tooltip, Color.RED);
		}
		return new TreeMapNode(uniformPath, area, tooltip, determineColorForLong(changes));
	}
}
