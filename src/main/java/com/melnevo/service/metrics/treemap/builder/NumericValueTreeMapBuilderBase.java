package com.melnevo.service.metrics.treemap.builder;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.logging.ILogger;

import com.melnevo.service.metrics.treemap.TreeMapNode;

/**
 * Base class of treemap builders that color the files by a value computed for each path (e.g. the number of
 * issues that changed a file): from white for 0 to the base color for the highest value.
 */
public abstract class NumericValueTreeMapBuilderBase<V extends Number> extends MetricTreemapBuilderBase<TreeMapNode> {

	/** The logger. */
	protected final ILogger logger;

	/** The uniform path of the root of the treemap being built. */
	private String rootPath;

	/** The values by uniform path. */
	private Map<String, V> values;

	/** Constructor. */
	protected NumericValueTreeMapBuilderBase(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema, int areaMetricIndex,
			Object colorMetricDefault, Color baseColor, ILogger logger) {
		super(includePattern, excludePattern, metricDirectoryIndex, metricDirectorySchema, areaMetricIndex, -1,
				colorMetricDefault, baseColor);
		this.logger = logger;
	}

	/** {@inheritDoc} */
	@Override
	public TreeMapNode buildTreeMap(String uniformPath) throws StorageException, TreeMapBuilderException {
		rootPath = uniformPath;
		return super.buildTreeMap(uniformPath);
	}

	/** {@inheritDoc} Computes the values. */
	@Override
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) throws StorageException {
		values = calculateValues(rootPath);
		logger.debug("Computed treemap values of " + values.size() + " paths below '" + rootPath + "'");
	}

	/** {@inheritDoc} The values range from 0 to the highest value. */
	@Override
	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> entries) {
		double max = 0;
		for (V value : values.values()) {
			max = Math.max(max, value.doubleValue());
		}
		return new Pair<>(0d, max);
	}

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		Number value = values.get(entry.getUniformPath());
		if (value == null) {
			value = (Number) colorMetricDefault;
		}
		double area = ((Number) entry.getValueOrDefault(areaMetricIndex, 0d)).doubleValue();
		return new TreeMapNode(entry.getUniformPath(), area, formatMetricValue(value),
				determineColorForLong(value.longValue()));
	}

	/** Returns the values of the paths that start with the given prefix. */
	protected abstract Map<String, V> calculateValues(String pathPrefix) throws StorageException;
}
