package com.melnevo.index.audit.analysis.copyrightlicense;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.persistence.index.schema.EStorageOption;

/** Configuration of the analysis of the licenses named in copyright comments. */
public class CopyrightLicenseAnalysisConfiguration extends AnalysisConfigurationBase {

	/** Whether the licenses named in copyright comments are analyzed. */
	@AConfigExposed(name = "Enable copyright license analysis", description = "Determines the license named in the copyright comments of each file.")
	private boolean copyrightLicenseAnalysisEnabled = false;

	/** Constructor. */
	public CopyrightLicenseAnalysisConfiguration() {
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// With the default false, configureProject returns before any index or trigger is set up.
		if (!copyrightLicenseAnalysisEnabled) {
			return;
		}
		proxy.createIndex(CopyrightLicenseIndex.INDEX_NAME, CopyrightLicenseIndex.class, EStorageOption.BRANCHED);
		proxy.createTrigger(new TriggerBuilder(CopyrightLicenseIndexUpdater.class, ETriggerConcurrency.PARALLEL));
	}

	/** The license analysis contributes no quality indicator; a global option enables it. */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerGlobalOption(getOptionForField("copyrightLicenseAnalysisEnabled"));
	}
}
