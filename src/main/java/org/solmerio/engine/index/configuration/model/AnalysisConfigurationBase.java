package org.solmerio.engine.index.configuration.model;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationModifierBase;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Base class of the configurations of analyses. An analysis registers its
 * options and analysis groups in a {@link ConfigurationTemplate} and, if it is
 * executed for a project, creates its indexes and triggers.
 */
public abstract class AnalysisConfigurationBase extends ConfigurationBase {

	/**
	 * Registers the configuration, its global options, analysis groups and quality
	 * indicators for the given languages and tools in the template. Does nothing by
	 * default.
	 */
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// nothing to register by default
	}

	/**
	 * Returns whether this is a core configuration, which is executed for every
	 * project.
	 */
	public boolean isCoreConfiguration() {
		return false;
	}

	/** Returns the configurations that must be executed whenever this one is. */
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		return Collections.emptyList();
	}

	/**
	 * Applies the quality indicator options set for the indicator with the given
	 * name to the project. Does nothing by default.
	 */
	public void applyQualityIndicatorOptions(String indicatorName, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// no quality indicator options by default
	}

	/**
	 * Returns a modifier applied to the project configuration after all analyses
	 * are configured, or null (the default).
	 */
	public ProjectConfigurationModifierBase provideConfigurationModifier() {
		return null;
	}
}
