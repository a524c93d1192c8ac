package org.solmerio.engine.index.configuration.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A named group of configuration items (options, metrics, findings) that an
 * analysis profile enables together within a quality indicator.
 */
public class AnalysisGroupDescriptor {

	/** The name of the group. */
	private final String name;

	/** The items of the group, in order of addition. */
	private final List<ConfigurationItemBase> items = new ArrayList<>();

	/** Constructor. */
	public AnalysisGroupDescriptor(String name, ConfigurationItemBase... items) {
		this.name = name;
		for (ConfigurationItemBase item : items) {
			add(item);
		}
	}

	/** Returns the name of the group. */
	public String getName() {
		return name;
	}

	/** Adds an item to the group. */
	public void add(ConfigurationItemBase item) {
		items.add(item);
	}

	/** Returns the items of the group. */
	public UnmodifiableList<ConfigurationItemBase> getConfigurationItems() {
		return CollectionUtils.asUnmodifiable(items);
	}

	/** Returns the item with the given name, or null. */
	public ConfigurationItemBase getConfigurationItem(String itemName) {
		for (ConfigurationItemBase item : items) {
			if (item.getName().equals(itemName)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Returns the analysis configurations the items of this group belong to. Findings
	 * count only if their tool is among the given tools.
	 */
	public Collection<AnalysisConfigurationBase> getReferencedConfigurations(Set<EAnalysisTool> tools) {
		Set<AnalysisConfigurationBase> result = new LinkedHashSet<>();
		for (ConfigurationItemBase item : items) {
			ConfigurationBase configuration = null;
			if (item instanceof FindingDescriptor) {
				FindingDescriptor finding = (FindingDescriptor) item;
				if (tools.contains(finding.getTool())) {
					configuration = finding.getConfiguration();
				}
			} else if (item instanceof MetricDescriptor) {
				configuration = ((MetricDescriptor) item).getConfiguration();
			} else if (item instanceof ConfigOptionDescriptorBase) {
				configuration = ((ConfigOptionDescriptorBase) item).getConfiguration();
			}
			if (configuration instanceof AnalysisConfigurationBase) {
				result.add((AnalysisConfigurationBase) configuration);
			}
		}
		return result;
	}

	/** Returns the names of the findings (checks) of this group that no profile configured. */
	public List<String> getUnconfiguredChecks() {
		List<String> result = new ArrayList<>();
		for (ConfigurationItemBase item : items) {
			if (item instanceof FindingDescriptor && !((FindingDescriptor) item).isConfigured()) {
				result.add(item.getName());
			}
		}
		return result;
	}
}
