package org.solmerio.engine.index.configuration.instance;

/** Identifies a threshold of a configuration by its group and display name. */
public class MetricThresholdIdentifier {

	/** The name of the group. */
	private final String groupName;

	/** The display name of the threshold. */
	private final String thresholdDisplayName;

	/** Constructor. */
	public MetricThresholdIdentifier(String groupName, String thresholdDisplayName) {
		this.groupName = groupName;
		this.thresholdDisplayName = thresholdDisplayName;
	}

	/** Constructor for a threshold of a group. */
	public MetricThresholdIdentifier(MetricThresholdGroup group, MetricThreshold threshold) {
		this(group.getName(), threshold.getDisplayName());
	}

	/** Returns the name of the group. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the display name of the threshold. */
	public String getThresholdDisplayName() {
		return thresholdDisplayName;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return groupName + "/" + thresholdDisplayName;
	}
}
