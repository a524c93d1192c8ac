package com.melnevo.index.configuration;

import com.melnevo.index.check.CheckFindingsSynchronizer;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Configuration of the checks registered with the check registry: each check of the template's languages
 * provides a finding (its enablement defaults to the check's) in the analysis group the check names, and a
 * profile may enable further checks by identifier.
 */
public class ChecksConfiguration extends AnalysisConfigurationBase {

	/** The identifiers of the checks to run. */
	@AConfigExposed(name = "Enabled checks", description = "Identifiers of the custom checks to run, one per line.", multilineText = true)
	private List<String> enabledChecks = new ArrayList<>();

	/** The options of the checks. */
	@AConfigExposed(name = "Check options", description = "Options injected into the checks (XML).", multilineText = true)
	private String options = "";

	/** The findings of the registered checks of the template's languages, by the class name of the check. */
	private final Map<String, FindingDescriptor> checkFindings = new LinkedHashMap<>();

	/** Constructor. */
	public ChecksConfiguration() {
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		List<String> checks = new ArrayList<>(enabledChecks);
		for (Map.Entry<String, FindingDescriptor> checkFinding : checkFindings.entrySet()) {
			FindingDescriptor finding = checkFinding.getValue();
			if (finding.getEnablement() == EFindingEnablement.OFF) {
				continue;
			}
			if (!checks.contains(checkFinding.getKey()) && !checks.contains(finding.getName())) {
				checks.add(checkFinding.getKey());
			}
			proxy.addFindingsSchemaEntry(AnalysisContributor.CODE_ANOMALIES_QI_NAME, finding.getName(), finding);
		}
		if (checks.isEmpty()) {
			return;
		}
		TriggerBuilder trigger = new TriggerBuilder(CheckFindingsSynchronizer.class, ETriggerConcurrency.PARALLEL);
		trigger.addBlockParameters("enabled-checks.identifier", checks);
		if (!options.isEmpty()) {
			trigger.addBlockParameter("options", "value", options);
		}
		proxy.createTrigger(trigger);
	}

	/**
	 * Registers the options and, for each registered check supporting one of the languages, its finding in the
	 * analysis group of the check within the code anomalies indicator.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerGlobalOption(getOptionForField("enabledChecks"));
		template.registerGlobalOption(getOptionForField("options"));
		for (CheckInfo check : CheckRegistry.getInstance().getChecks()) {
			if (checkFindings.containsKey(check.getCheckClassName())
					|| check.getSupportedLanguages().stream().noneMatch(languages::contains)) {
				continue;
			}
			FindingDescriptor finding = new FindingDescriptor(check.getName(), EAnalysisTool.MELNEVO,
					EnumSet.copyOf(check.getSupportedLanguages()), check.getDefaultEnablement(), check.getDescription());
			addFindingDescriptor(finding);
			checkFindings.put(check.getCheckClassName(), finding);
			AnalysisGroupDescriptor group = template.getAnalysisGroup(check.getGroupName());
			if (group == null) {
				group = new AnalysisGroupDescriptor(check.getGroupName());
				template.registerAnalysisGroup(group);
			}
			group.add(finding);
			AnalysisContributor.getOrCreateCodeAnomaliesIndicator(template).addGroup(group);
		}
	}
}
