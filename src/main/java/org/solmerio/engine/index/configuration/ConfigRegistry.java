package org.solmerio.engine.index.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Registry of the analysis contributors and connector descriptors, filled by the
 * bundles at start. Creates the {@link ConfigurationTemplate} for a profile's
 * languages and tools.
 */
public class ConfigRegistry {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(ConfigRegistry.class);

	/** The singleton instance. */
	private static final ConfigRegistry INSTANCE = new ConfigRegistry();

	/** The registered analysis contributors. */
	private final List<AnalysisContributorBase> contributors = new ArrayList<>();

	/** The registered connector descriptor classes. */
	private final List<Class<? extends ConnectorDescriptorBase>> connectorDescriptors = new ArrayList<>();

	/** Returns the singleton instance. */
	public static ConfigRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers an analysis contributor. */
	public synchronized void addContributor(AnalysisContributorBase contributor) {
		contributors.add(contributor);
	}

	/** Registers a connector descriptor class (with a no-argument constructor). */
	public synchronized void addConnectorDescriptor(
			Class<? extends ConnectorDescriptorBase> descriptorClass) {
		connectorDescriptors.add(descriptorClass);
	}

	/** Creates a new instance of every registered connector descriptor. */
	public synchronized List<ConnectorDescriptorBase> createAllDescriptors() {
		List<ConnectorDescriptorBase> result = new ArrayList<>();
		for (Class<? extends ConnectorDescriptorBase> descriptorClass : connectorDescriptors) {
			try {
				result.add(descriptorClass.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				LOGGER.error("Could not create connector descriptor " + descriptorClass, e);
			}
		}
		return result;
	}

	/**
	 * Creates the configuration template for the given languages and tools: new
	 * instances of all applicable configurations are registered in it and register
	 * their quality indicators, groups and options.
	 */
	public ConfigurationTemplate createConfigurationTemplate(Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		ConfigurationTemplate template = new ConfigurationTemplate();
		List<AnalysisContributorBase> currentContributors;
		synchronized (this) {
			currentContributors = new ArrayList<>(contributors);
		}
		for (AnalysisContributorBase contributor : currentContributors) {
			for (AnalysisConfigurationBase configuration : contributor.createConfigurations(languages)) {
				template.registerConfiguration(configuration);
				configuration.registerQualityIndicators(template, languages, tools);
			}
		}
		return template;
	}

	/**
	 * Creates the configuration template for the given languages and tools. The
	 * global storage system is not needed to build the template; the configurations
	 * get it later through their initialization context.
	 */
	public ConfigurationTemplate createConfigurationTemplate(Set<ELanguage> languages,
			Set<EAnalysisTool> tools, SchemaAwareStorageSystem globalStorageSystem)
			throws ProjectConfigurationException {
		return createConfigurationTemplate(languages, tools);
	}
}
