package com.melnevo.index.configuration;

import com.melnevo.index.check.CheckFindingsSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/** Configuration of the custom checks registered with the check registry. */
public class ChecksConfiguration extends AnalysisConfigurationBase {

	/** The identifiers of the checks to run. */
	@AConfigExposed(name = "Enabled checks", description = "Identifiers of the custom checks to run, one per line.", multilineText = true)
	private List<String> enabledChecks = new ArrayList<>();

	/** The options of the checks. */
	@AConfigExposed(name = "Check options", description = "Options injected into the checks (XML).", multilineText = true)
	private String options = "";

	/** Constructor. */
	public ChecksConfiguration() {
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (enabledChecks.isEmpty()) {
			return;
		}
		TriggerBuilder trigger = new TriggerBuilder(CheckFindingsSynchronizer.class, ETriggerConcurrency.PARALLEL);
		trigger.addBlockParameters("enabled-checks.identifier", enabledChecks);
		if (!options.isEmpty()) {
			trigger.addBlockParameter("options", "value", options);
		}
		proxy.createTrigger(trigger);
	}

	/** The custom checks form no quality indicator of their own. */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// nothing to register
	}
}
