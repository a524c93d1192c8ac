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
import org.solmerio.engine.persistence.index.schema.EStorageOption;

/**
 * Configures all things related to usage tracking of methods (i.e. how often
 * they were used historically).
 */
public class UsageConfiguration extends AnalysisConfigurationBase {

	/** The name of the usage analysis config option. */
	public static final String USAGE_ANALYSIS_ENABLED_OPTION_NAME = "Enable Method Usage Tracking";

	/** Whether the usage analysis is enabled. */
	@AConfigExposed(name = USAGE_ANALYSIS_ENABLED_OPTION_NAME, description = "Enables usage tracking for methods (ABAP only).", visibility = EConfigVisibility.EXPERT)
	private boolean methodUsageAnalysisEnabled = false;

	/** Constructor. */
	public UsageConfiguration() {
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy projectProxy) throws ProjectConfigurationException {

		// This index is created even when usage tracking is disabled.
		projectProxy.createIndex("method-usage-count", MethodUsageCountIndex.class, EStorageOption.BACKUP,
				EStorageOption.BRANCHED);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {

		template.registerConfiguration(this);

		// this analysis currently only makes sense for ABAP
		if (languages.contains(ELanguage.ABAP)) {
			// This name must match the field declared above, or the option lookup fails.
			template.registerGlobalOption(getOptionForField("methodUsageAnalysisEnabled"));
		}
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}
}
