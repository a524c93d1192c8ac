package com.melnevo.core.migration.migrators;

/**
 * Base class of dashboard migrators that replace a metric name: in the metric parameters of widgets
 * ({@link #METRIC_PARAMETER_NAMES}) and in single metric widgets, whose widgets name the metric alone.
 */
public abstract class MetricReplacingDashboardMigratorBase extends DashboardMigratorBase {

	/** Names of the widget parameters that hold a metric. */
	private static final String[] METRIC_PARAMETER_NAMES = { "metric", "Metric", "Metrics", "Sort metric",
			"Color metric", "Size metric" };

	/** Constructor. */
	protected MetricReplacingDashboardMigratorBase(boolean compressed) {
		super(compressed);
	}

	/** Returns the descriptor JSON with the metric replaced. */
	public String migrate(String descriptorJSON) {
		for (String metricParameter : METRIC_PARAMETER_NAMES) {
			descriptorJSON = descriptorJSON.replaceAll(getWidgetDescriptorRegex(metricParameter),
					getWidgetDescriptorReplacement(metricParameter));
		}
		return splitByWidgetAndCorrectIfNeeded(descriptorJSON, widget -> {
			if (widget.trim().startsWith("\"single-metric")) {
				return widget.replaceAll(getSingleMetricRegex(), getSingleMetricReplacement());
			}
			return widget;
		});
	}

	/** Returns the regex that matches the old metric in the given metric parameter. */
	protected abstract String getWidgetDescriptorRegex(String metric);

	/** Returns the replacement of {@link #getWidgetDescriptorRegex(String)}. */
	protected abstract String getWidgetDescriptorReplacement(String metric);

	/** Returns the regex that matches the old metric in a single metric widget. */
	protected abstract String getSingleMetricRegex();

	/** Returns the replacement of {@link #getSingleMetricRegex()}. */
	protected abstract String getSingleMetricReplacement();
}
