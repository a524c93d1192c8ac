package org.solmerio.engine.index.configuration.instance;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.SerializationUtils;
import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;

/**
 * A named configuration of metric thresholds in groups. It may be based on
 * another configuration, whose thresholds it inherits unless it overrides them
 * (same group and display name).
 */
@ExportToJavaScript
public class MetricThresholdConfiguration extends NamedConfigurableObjectBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the base configuration, or null. */
	private String baseConfigurationName;

	/** The base configuration, once loaded. */
	private transient MetricThresholdConfiguration baseConfiguration;

	/** The groups of thresholds. */
	private final List<MetricThresholdGroup> metricThresholdGroups = new ArrayList<>();

	/** Constructor. */
	public MetricThresholdConfiguration(String name, String baseConfigurationName) {
		super(name);
		this.baseConfigurationName = baseConfigurationName;
	}

	/** Creates a configuration without name, base configuration and thresholds. */
	public static MetricThresholdConfiguration createEmptyConfiguration() {
		return new MetricThresholdConfiguration("", null);
	}

	/** Returns the name of the base configuration or null. */
	public String getBaseConfigurationName() {
		return baseConfigurationName;
	}

	/** Returns whether the configuration is based on another one. */
	public boolean hasBaseConfiguration() {
		return baseConfigurationName != null && !baseConfigurationName.isEmpty();
	}

	/** Returns the base configuration if loaded. */
	public Optional<MetricThresholdConfiguration> getBaseConfiguration() {
		return Optional.ofNullable(baseConfiguration);
	}

	/** Sets the loaded base configuration. */
	public void setBaseConfiguration(MetricThresholdConfiguration baseConfiguration) {
		this.baseConfiguration = baseConfiguration;
	}

	/** Returns the groups of thresholds. */
	public List<MetricThresholdGroup> getMetricThresholdGroups() {
		return metricThresholdGroups;
	}

	/** Returns the threshold with the given display name in the given group, if any. */
	public Optional<MetricThreshold> findThreshold(String groupName, String thresholdDisplayName) {
		for (MetricThresholdGroup group : metricThresholdGroups) {
			if (!group.getName().equals(groupName)) {
				continue;
			}
			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				if (threshold.getDisplayName().equals(thresholdDisplayName)) {
					return Optional.of(threshold);
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Creates a configuration holding the thresholds of this configuration and of
	 * its (loaded) base configurations: a base's thresholds come first within
	 * their group and are marked as inherited, unless this configuration overrides
	 * them.
	 */
	public MetricThresholdConfiguration createEvaluatedConfigurationFromBaseConfigurations()
			throws MetricThresholdConfigurationException {
		if (!hasBaseConfiguration()) {
			return this;
		}
		if (baseConfiguration == null) {
			throw new MetricThresholdConfigurationException("Base configuration "
					+ baseConfigurationName + " of " + getName() + " is not loaded.");
		}
		MetricThresholdConfiguration base = baseConfiguration
				.createEvaluatedConfigurationFromBaseConfigurations();
		MetricThresholdConfiguration result = new MetricThresholdConfiguration(getName(),
				baseConfigurationName);
		result.baseConfiguration = baseConfiguration;
		for (MetricThresholdGroup baseGroup : base.getMetricThresholdGroups()) {
			MetricThresholdGroup group = result.getOrCreateGroup(baseGroup.getName());
			for (MetricThreshold threshold : baseGroup.getMetricThresholdList()) {
				if (!findThreshold(baseGroup.getName(), threshold.getDisplayName()).isPresent()) {
					if (!threshold.isInherited()) {
						threshold = SerializationUtils.clone(threshold);
						threshold.setInheritedFrom(base);
					}
					group.getMetricThresholdList().add(threshold);
				}
			}
		}
		for (MetricThresholdGroup ownGroup : metricThresholdGroups) {
			result.getOrCreateGroup(ownGroup.getName()).getMetricThresholdList()
					.addAll(ownGroup.getMetricThresholdList());
		}
		return result;
	}

	/**
	 * Returns the threshold groups of this configuration including those
	 * inherited from its (loaded) base configurations.
	 */
	public List<MetricThresholdGroup> computeTransitiveMetricThresholdGroups()
			throws MetricThresholdConfigurationException {
		return createEvaluatedConfigurationFromBaseConfigurations().getMetricThresholdGroups();
	}

	/** Returns the group with the given name, creating it at the end if needed. */
	private MetricThresholdGroup getOrCreateGroup(String groupName) {
		for (MetricThresholdGroup group : metricThresholdGroups) {
			if (group.getName().equals(groupName)) {
				return group;
			}
		}
		MetricThresholdGroup group = new MetricThresholdGroup(groupName);
		metricThresholdGroups.add(group);
		return group;
	}
}
