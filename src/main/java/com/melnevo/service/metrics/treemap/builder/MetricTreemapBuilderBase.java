package com.melnevo.service.metrics.treemap.builder;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.lib.commons.collections.Pair;

import com.melnevo.service.metrics.treemap.TreeMapNode;

/**
 * Base class of treemap builders whose nodes are colored by a metric: the color runs from white (lowest
 * value of the files) to the base color (highest value). Only files whose paths match the include pattern
 * and not the exclude pattern are shown, with the directories above them.
 */
public abstract class MetricTreemapBuilderBase<T extends TreeMapNode> extends TreemapBuilderBase<T> {

	/** Separator of the segments of uniform paths. */
	private static final String PATH_SEPARATOR = "/";

	/** The pattern the shown files match; <code>null</code> for all. */
	private final Pattern includePattern;

	/** The pattern the shown files do not match; <code>null</code> for none. */
	private final Pattern excludePattern;

	/** The index of the color metric in the schema. */
	protected int colorMetricIndex;

	/** The value of the color metric of entries that have none. */
	protected final Object colorMetricDefault;

	/** The color of the highest value. */
	protected final Color baseColor;

	/** The lowest and highest value of the color metric. */
	private Pair<Double, Double> colorRange = new Pair<>(0d, 0d);

	/** Constructor. */
	protected MetricTreemapBuilderBase(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema, int areaMetricIndex,
			int colorMetricIndex, Object colorMetricDefault, Color baseColor) {
		super(metricDirectoryIndex, metricDirectorySchema, areaMetricIndex);
		this.includePattern = includePattern;
		this.excludePattern = excludePattern;
		this.colorMetricIndex = colorMetricIndex;
		this.colorMetricDefault = colorMetricDefault;
		this.baseColor = baseColor;
	}

	/** {@inheritDoc} Keeps the root, the matching entries and the directories above them. */
	@Override
	protected List<MetricDirectoryEntry> filterEntries(List<MetricDirectoryEntry> entries, String rootPath) {
		Set<String> keptPaths = new HashSet<>();
		keptPaths.add(rootPath);
		for (MetricDirectoryEntry entry : entries) {
			if (isIncluded(entry.getUniformPath())) {
				String path = entry.getUniformPath();
				while (keptPaths.add(path) && path.contains(PATH_SEPARATOR)) {
					path = path.substring(0, path.lastIndexOf(PATH_SEPARATOR));
				}
			}
		}
		List<MetricDirectoryEntry> result = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			if (keptPaths.contains(entry.getUniformPath())) {
				result.add(entry);
			}
		}
		return result;
	}

	/** Returns whether the path matches the include and not the exclude pattern. */
	private boolean isIncluded(String uniformPath) {
		return (includePattern == null || includePattern.matcher(uniformPath).matches())
				&& (excludePattern == null || !excludePattern.matcher(uniformPath).matches());
	}

	/** {@inheritDoc} */
	@Override
	protected void determineValueRange(List<MetricDirectoryEntry> entries) throws TreeMapBuilderException {
		colorRange = determineValueRangeForColorMetric(entries);
	}

	/** Returns the lowest and highest value of the color metric. */
	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> entries) {
		return determineValueRangeFromMetric(colorMetricIndex, entries);
	}

	/**
	 * Returns the lowest and highest numeric value of the metric of the files (the entries that have no
	 * entries below them; the entries are sorted by path), (0, 0) if there is none.
	 */
	protected Pair<Double, Double> determineValueRangeFromMetric(int metricIndex, List<MetricDirectoryEntry> entries) {
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < entries.size(); i++) {
			boolean isFile = i == entries.size() - 1 || !entries.get(i + 1).getUniformPath()
					.startsWith(entries.get(i).getUniformPath() + PATH_SEPARATOR);
			Object value = entries.get(i).getValueOrDefault(metricIndex, colorMetricDefault);
			if (isFile && value instanceof Number) {
				min = Math.min(min, ((Number) value).doubleValue());
				max = Math.max(max, ((Number) value).doubleValue());
			}
		}
		if (min > max) {
			return new Pair<>(0d, 0d);
		}
		return new Pair<>(min, max);
	}

	/** Returns the color of the entry by its value of the color metric; the base color for non-numbers. */
	protected Color determineColor(MetricDirectoryEntry entry) {
		Object value = entry.getValueOrDefault(colorMetricIndex, colorMetricDefault);
		if (value instanceof Number) {
			return determineColorForDouble(((Number) value).doubleValue());
		}
		return baseColor;
	}

	/** Returns the color of a count. */
	protected Color determineColorForLong(long value) {
		return determineColorForDouble(value);
	}

	/**
	 * Returns the color of a value: white for the lowest value (also where all values are equal), the base color for
	 * the highest.
	 */
	private Color determineColorForDouble(double value) {
		double range = colorRange.getSecond() - colorRange.getFirst();
		double intensity = value > colorRange.getFirst() ? 1 : 0;
		if (range > 0) {
			intensity = Math.max(0, Math.min(1, (value - colorRange.getFirst()) / range));
		}
		return new Color(blend(baseColor.getRed(), intensity), blend(baseColor.getGreen(), intensity),
				blend(baseColor.getBlue(), intensity));
	}

	/** Blends white into a color component: intensity 0 gives white, 1 the component. */
	private static int blend(int component, double intensity) {
		return (int) Math.round(255 - (255 - component) * intensity);
	}

	/** Returns the text of a metric value for tooltips: numbers with at most two decimals. */
	protected String formatMetricValue(Object value) {
		if (value instanceof Double || value instanceof Float) {
			return String.format("%.2f", ((Number) value).doubleValue());
		}
		return String.valueOf(value);
	}
}
