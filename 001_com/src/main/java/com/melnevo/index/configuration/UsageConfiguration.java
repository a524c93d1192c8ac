/*
 * Always creates the method usage count project index. It also registers itself with the template
 * and adds its expert-level enable option as a global option, but only when ABAP is among the
 * project languages.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.usage.MethodUsageCountIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

/**
 * Configuration for the {@link MethodUsageCountIndex}.
 */
public class UsageConfiguration extends AnalysisConfigurationBase {

	/**
	 * The name of the option that controls whether the analysis is enabled.
	 */
	public static final String USAGE_ANALYSIS_ENABLED_OPTION_NAME = "Enable Method Usage Tracking";
	/** Whether usage analyses is enabled. */
	@AConfigExposed(name = USAGE_ANALYSIS_ENABLED_OPTION_NAME, description = "Enables usage tracking for methods (ABAP only).", visibility = EConfigVisibility.EXPERT)
	private boolean methodUsageAnalysisEnabled = false;

	/** Constructor. */
	public UsageConfiguration() {
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Runs without any condition, so every project using this configuration gets the index,
		// whether or not it contains ABAP code.
		proxy.createProjectIndex(MethodUsageCountIndex.class);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Registration happens for every language set; only the option exposure below depends on
		// ABAP being present.
		template.registerConfiguration(this);

		if (languages.contains(ELanguage.ABAP)) {
			// The option is looked up by the field's name as a string, so renaming the field means
			// changing this literal too.
			template.registerGlobalOption(getOptionForField("methodUsageAnalysisEnabled"));
		}
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}
}
