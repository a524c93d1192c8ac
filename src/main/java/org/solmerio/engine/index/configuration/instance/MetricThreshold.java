package org.solmerio.engine.index.configuration.instance;

import javax.annotation.Nullable;

/**
 * Class, that represents a disabled or enabled metric threshold with additional metadata.
 */
public class MetricThreshold extends MetricThresholdBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * Sentinel for the preceding display name of a threshold that has no predecessor in its table.
	 */
	static final String INSERT_AT_BEGINNING_KEY = "##FIRST##";

	/**
	 * The display name of the metric threshold that precedes this one in the base configuration that declared it this
	 * way.
	 */
	@Nullable
	private String precedingThresholdDisplayName;

	/**
	 * The name of the {@link MetricThresholdConfiguration} in which this threshold was specified. This information is
	 * used to display metric thresholds differently, depending on whether they were specified in the profile itself
	 * (e.g. in the UI) or were inherited from a base configuration.
	 */
	@Nullable
	private String inheritedFromConfiguration;

	/** Flag indicating if this is an inherited threshold or a threshold defined in the profile itself */
	private boolean isInherited;

	/** Constructor for the JSON reader: the fields that the JSON leaves out keep their defaults. */
	private MetricThreshold() {
		this(null);
	}

	/** Constructor for a metric threshold */
	public MetricThreshold(String metricName) {
		super(metricName);
	}

	/** Returns whether this is an inherited threshold or specified in the actual profile. */
	public boolean isInherited() {
		return isInherited;
	}

	/**
	 * Gives the name of the {@link MetricThresholdConfiguration} in which this threshold was specified. This
	 * configuration may of course be the actual profile itself.
	 *
	 * @return the name of the configuration that this was specified in or <code>null</code> if is was not inherited
	 */
	public String getSpecifiedInBaseConfiguration() {
		return inheritedFromConfiguration;
	}

	/** Sets the base configuration that the threshold is set in. */
	public void setInheritedFrom(MetricThresholdConfiguration baseConfiguration) {
		// The only place that sets the inherited state, and the two fields are always set
		// together; the argument must not be null.
		inheritedFromConfiguration = baseConfiguration.getName();
		isInherited = true;
	}

	/** Sets the display name of the threshold that precedes this one in the table declaring it. */
	void setPrecedingThresholdDisplayName(String precedingThresholdDisplayName) {
		this.precedingThresholdDisplayName = precedingThresholdDisplayName;
	}

	/** Returns the display name of the preceding threshold, or {@link #INSERT_AT_BEGINNING_KEY} is it's the first one */
	public String getPrecedingThresholdDisplayName() {
		return precedingThresholdDisplayName;
	}

	/** Resolves all inherited thresholds as active ones. */
	@SuppressWarnings("unused")
	private Object readResolve() {
		// Java deserialization calls this, so every deserialized threshold comes back as not
		// inherited and without a source configuration. The preceding display name is kept.
		inheritedFromConfiguration = null;
		isInherited = false;
		return this;
	}

}
