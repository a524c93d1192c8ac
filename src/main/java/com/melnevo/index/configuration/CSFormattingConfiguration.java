/*
 * Sets up the C# formatting analysis, which runs CSFormattingAnalyzer as a parallel trigger and
 * reports one finding kind. configureProject passes the two exposed options to that trigger as
 * block parameters and adds the finding to the "Formatting" schema entry.
 * registerQualityIndicators places the same finding in a "C# Formatting" group under the code
 * anomalies indicator. Both methods use the single formatterFinding instance, so the schema entry
 * and the indicator group refer to one descriptor.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.findings.CSFormattingAnalyzer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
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

/** Configuration of the C# formatting analysis, which checks the code against a StyleCop configuration. */
public class CSFormattingConfiguration extends AnalysisConfigurationBase {

	/** Finding for files that do not follow the formatter's settings. */
	private final FindingDescriptor formatterFinding = new FindingDescriptor("Ensure usage of code formatter",
			EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.CS), EFindingEnablement.YELLOW,
			"Files with many formatting violations were not formatted with the code formatter.");

	/** The StyleCop settings file. */
	@AConfigExposed(name = "StyleCop settings file", description = "The StyleCop.settings file to check the formatting against; empty for the defaults.")
	private String settingsFile = "";

	/** Number of violations in a file from which a finding is created. */
	@AConfigExposed(name = "Violations threshold", description = "Number of formatting violations in a file from which a finding is created.")
	private int violationsThreshold = 5;

	/** Constructor. */
	public CSFormattingConfiguration() {
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(CSFormattingAnalyzer.class, ETriggerConcurrency.PARALLEL);
		// With the default empty path, no settings-file parameter is added at all, rather than an
		// empty value.
		if (!settingsFile.isEmpty()) {
			trigger.addBlockParameter("settings-file", "file", settingsFile);
		}
		// The threshold is always passed, as text; for example, the default 5 becomes "5".
		trigger.addBlockParameter("finding-count", "threshold", String.valueOf(violationsThreshold));
		proxy.createTrigger(trigger);
		// The schema entry and the analysis group in registerQualityIndicators share this
		// descriptor, so any change to it shows up in both.
		proxy.addFindingsSchemaEntry("Formatting", "EnsureUsageOfCodeFormatter", formatterFinding);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor("C# Formatting", formatterFinding);
		template.registerAnalysisGroup(group);
		// The group is registered with the template first and then added to the code anomalies
		// indicator.
		AnalysisContributor.getOrCreateCodeAnomaliesIndicator(template).addGroup(group);
	}
}
