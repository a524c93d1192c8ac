package com.melnevo.service.dashboard.widgets;

import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Color;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Builds {@link CodeCityNode}s in the {@link MetricTreemapBuilderBase}. This includes aggregating hierarchical metric
 * values, as well as determining the colors for the nodes.
 */
public class CodeCityBuilder extends MetricTreemapBuilderBase<CodeCityNode> {

	/** The minimum and maximum values of the "height" metric in the directory index */
	private Pair<Double, Double> heightRange;

	/** The index of the "height" metric in the directory index */
	private int heightMetricIndex;

	/**
	 * Constructor.
	 * 
	 * @param includePattern
	 *            the pattern paths must fully match in order to be included in the treemap.
	 * @param excludePattern
	 *            the pattern paths must not fully match in order to be included in the treemap.
	 * @param metricDirectoryIndex
	 *            the metric directory index
	 * @param metricDirectorySchema
	 *            the metric directory schema
	 * @param areaMetricIndex
	 *            the index of the "area" metric in the directory index
	 * @param colorMetricIndex
	 *            the index of the "color" metric in the directory index
	 * @param heightMetricIndex
	 *            the index of the "height" metric in the directory index
	 * @param colorMetricDefault
	 *            the default value for the "color" metric, if the selected metric doesn't have values
	 * @param baseColor
	 *            the base color to use, if the "color" metric is numeric
	 */
	protected CodeCityBuilder(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema,
			int areaMetricIndex, int colorMetricIndex, int heightMetricIndex, Object colorMetricDefault,
			Color baseColor) {
		super(includePattern, excludePattern, metricDirectoryIndex, metricDirectorySchema, areaMetricIndex,
				colorMetricIndex, colorMetricDefault, baseColor);
		this.heightMetricIndex = heightMetricIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected CodeCityNode createNode(MetricDirectoryEntry entry) {

		// Reads heightRange, so determineValueRange must run before any node is created; otherwise
		// heightRange is still null here.
		Object heightValue = entry.getValue(heightMetricIndex);
		double height = 0;
		// Long heights minus the minimum are divided by the span between the minimum and the maximum. For example,
		// range 10 to 50 and value 20 give (20 - 10) / 40 = 0.25. When all values are equal the span is 0
		// and the height stays 0. Any other value is cast to Double, which the assertion rejects
		// if it isn't one, and is divided by the maximum.
		if (heightValue instanceof Long) {
			double range = heightRange.getSecond() - heightRange.getFirst();
			if (range > 0) {
				height = ((Long) heightValue - heightRange.getFirst()) / range;
			}
		} else {
			// Double
			height = CCSMAssert.checkedCast(heightValue, Double.class) / heightRange.getSecond();
		}

		return new CodeCityNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex), height,
				entry.getValue(colorMetricIndex).toString(), formatMetricValue(heightValue),
				determineColor(entry));
	}

	/** {@inheritDoc} */
	@Override
	protected void determineValueRange(List<MetricDirectoryEntry> dirs) throws TreeMapBuilderException {
		super.determineValueRange(dirs);
		// The base ranges come first, then the height range over the same directory entries.
		heightRange = determineValueRangeFromMetric(heightMetricIndex, dirs);
	}

}
