package org.solmerio.engine.index.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * The configurations, global options, analysis groups and quality indicators
 * available for one set of languages and tools. Created by the
 * {@link ConfigRegistry}; a project's analysis profile selects from it.
 */
public class ConfigurationTemplate {

	/** The registered configurations, in order of registration. */
	private final List<AnalysisConfigurationBase> configurations = new ArrayList<>();

	/** The global options by name. */
	private final Map<String, ConfigOptionDescriptorBase> globalOptions = new LinkedHashMap<>();

	/** The quality indicator options by name. */
	private final Map<String, ConfigOptionDescriptorBase> qualityIndicatorOptions = new LinkedHashMap<>();

	/** The analysis groups by name. */
	private final Map<String, AnalysisGroupDescriptor> analysisGroups = new LinkedHashMap<>();

	/** The quality indicators by name. */
	private final Map<String, QualityIndicatorTemplate> qualityIndicators = new LinkedHashMap<>();

	/** Registers a configuration. */
	public void registerConfiguration(AnalysisConfigurationBase configuration) {
		if (!configurations.contains(configuration)) {
			configurations.add(configuration);
		}
	}

	/** Registers a global option, i.e. one set directly in the analysis profile. */
	public void registerGlobalOption(ConfigOptionDescriptorBase option) {
		globalOptions.put(option.getName(), option);
		registerConfiguration((AnalysisConfigurationBase) option.getConfiguration());
	}

	/** Registers an option that is set per quality indicator. */
	public void registerQualityIndicatorOption(ConfigOptionDescriptorBase option) {
		qualityIndicatorOptions.put(option.getName(), option);
		registerConfiguration((AnalysisConfigurationBase) option.getConfiguration());
	}

	/** Registers an analysis group. */
	public void registerAnalysisGroup(AnalysisGroupDescriptor group) {
		analysisGroups.put(group.getName(), group);
	}

	/** Registers a quality indicator. */
	public void registerQualityIndicatorTemplate(QualityIndicatorTemplate indicator) {
		qualityIndicators.put(indicator.getName(), indicator);
	}

	/** Returns the quality indicator with the given name, creating and registering it if needed. */
	public QualityIndicatorTemplate getOrCreateQualityIndicatorTemplate(String name) {
		return qualityIndicators.computeIfAbsent(name, QualityIndicatorTemplate::new);
	}

	/** Returns the analysis group with the given name or null. */
	public AnalysisGroupDescriptor getAnalysisGroup(String name) {
		return analysisGroups.get(name);
	}

	/** Returns all analysis groups. */
	public UnmodifiableCollection<AnalysisGroupDescriptor> getAnalysisGroups() {
		return CollectionUtils.asUnmodifiable(analysisGroups.values());
	}

	/** Returns the global option with the given name or null. */
	public ConfigOptionDescriptorBase getGlobalOption(String name) {
		return globalOptions.get(name);
	}

	/** Returns all global options. */
	public List<ConfigOptionDescriptorBase> getGlobalOptions() {
		return new ArrayList<>(globalOptions.values());
	}

	/** Returns the quality indicator option with the given name or null. */
	public ConfigOptionDescriptorBase getQualityIndicatorOption(String name) {
		return qualityIndicatorOptions.get(name);
	}

	/** Returns all quality indicators. */
	public UnmodifiableCollection<QualityIndicatorTemplate> getQualityIndicators() {
		return CollectionUtils.asUnmodifiable(qualityIndicators.values());
	}

	/**
	 * Returns the configurations to execute for the given selection: the core
	 * configurations, the selected ones and, transitively, the configurations they
	 * require, in order of registration.
	 */
	public UnmodifiableList<AnalysisConfigurationBase> getExecutedConfigurations(
			Set<AnalysisConfigurationBase> selectedConfigurations) throws ProjectConfigurationException {
		Set<AnalysisConfigurationBase> executed = new LinkedHashSet<>();
		List<AnalysisConfigurationBase> toVisit = new ArrayList<>();
		for (AnalysisConfigurationBase configuration : configurations) {
			if (configuration.isCoreConfiguration() || selectedConfigurations.contains(configuration)) {
				toVisit.add(configuration);
			}
		}
		while (!toVisit.isEmpty()) {
			AnalysisConfigurationBase configuration = toVisit.remove(0);
			if (!executed.add(configuration)) {
				continue;
			}
			for (Class<? extends AnalysisConfigurationBase> required : configuration
					.getRequiredConfigurations()) {
				toVisit.add(findConfiguration(required));
			}
		}
		List<AnalysisConfigurationBase> result = new ArrayList<>();
		for (AnalysisConfigurationBase configuration : configurations) {
			if (executed.contains(configuration)) {
				result.add(configuration);
			}
		}
		return CollectionUtils.asUnmodifiable(result);
	}

	/**
	 * Returns the registered configuration of the given class; a configuration that
	 * is not registered yet is created and registered.
	 */
	private AnalysisConfigurationBase findConfiguration(
			Class<? extends AnalysisConfigurationBase> configurationClass)
			throws ProjectConfigurationException {
		for (AnalysisConfigurationBase configuration : configurations) {
			if (configuration.getClass() == configurationClass) {
				return configuration;
			}
		}
		try {
			AnalysisConfigurationBase configuration = configurationClass.getDeclaredConstructor()
					.newInstance();
			configurations.add(configuration);
			return configuration;
		} catch (ReflectiveOperationException e) {
			throw new ProjectConfigurationException("Could not create required configuration "
					+ configurationClass.getName(), e);
		}
	}
}
