package org.solmerio.engine.index.configuration.model;

/** Describes a metric provided by an analysis, which can be enabled or disabled. */
public class MetricDescriptor extends ConfigurationItemBase {

	/** The name of the metric. */
	private final String name;

	/** The description of the metric. */
	private final String description;

	/** Whether the metric is enabled. */
	private boolean metricEnabled;

	/** The configuration providing the metric. */
	private ConfigurationBase configuration;

	/** Constructor for a metric that is enabled by default. */
	public MetricDescriptor(String name, String description) {
		this(name, description, true);
	}

	/** Constructor. */
	public MetricDescriptor(String name, String description, boolean enabledByDefault) {
		this.name = name;
		this.description = description;
		this.metricEnabled = enabledByDefault;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return name;
	}

	/** Returns the description of the metric. */
	public String getDescription() {
		return description;
	}

	/** Returns whether the metric is enabled. */
	public boolean isMetricEnabled() {
		return metricEnabled;
	}

	/** Sets whether the metric is enabled ("true" or "false"). */
	@Override
	public void setValue(String value) {
		metricEnabled = Boolean.parseBoolean(value == null ? null : value.trim());
	}

	/** Returns the configuration providing the metric. */
	public ConfigurationBase getConfiguration() {
		return configuration;
	}

	/** Sets the configuration providing the metric. */
	/* package */ void setConfiguration(ConfigurationBase configuration) {
		this.configuration = configuration;
	}
}
