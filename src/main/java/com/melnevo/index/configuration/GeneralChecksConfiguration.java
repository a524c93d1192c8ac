/*
 * Declares the commented-out code and empty block findings for every language, plus two exposed
 * flags that exempt empty methods or empty types, and passes them to a project. configureProject
 * hands both flags as text to a parallel trigger for GeneralFindingsSynchronizer, then files the
 * findings under "Comments" and the code anomalies category. registerQualityIndicators puts both
 * findings into a "General checks" group, which is also attached to the code anomalies indicator.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.findings.GeneralFindingsSynchronizer;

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

/** Configuration of the general checks: commented-out code, empty blocks and missing code. */
public class GeneralChecksConfiguration extends AnalysisConfigurationBase {

	/** Finding for commented-out code. */
	private final FindingDescriptor commentedOutCodeFinding = new FindingDescriptor("Commented-out code",
			EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
			"Commented-out code clutters the code and is better kept in the version control history.");

	/** Finding for empty blocks. */
	private final FindingDescriptor emptyBlockFinding = new FindingDescriptor("Empty blocks", EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
			"Empty blocks hint at missing code or should be commented.");

	/** Whether empty methods are allowed. */
	@AConfigExposed(name = "Allow empty methods", description = "Whether empty methods are not reported as empty blocks.")
	private boolean allowEmptyMethods = false;

	/** Whether empty types are allowed. */
	@AConfigExposed(name = "Allow empty types", description = "Whether empty types are not reported as empty blocks.")
	private boolean allowEmptyTypes = false;

	/** Constructor. */
	public GeneralChecksConfiguration() {
		// Runs after the field initializers, so both flags already hold their default false when
		// autoExpose is called.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(GeneralFindingsSynchronizer.class, ETriggerConcurrency.PARALLEL);
		// Each flag becomes its own block, and both blocks use the key "allow". With the defaults
		// both blocks get "false", so empty methods and empty types are reported too.
		trigger.addBlockParameter("empty-methods", "allow", String.valueOf(allowEmptyMethods));
		trigger.addBlockParameter("empty-types", "allow", String.valueOf(allowEmptyTypes));
		proxy.createTrigger(trigger);
		proxy.addFindingsSchemaEntry("Comments", "Commented-out code", commentedOutCodeFinding);
		// The empty block finding uses the shared code anomalies name as its category, unlike the
		// commented-out code finding, which gets a category of its own.
		proxy.addFindingsSchemaEntry(AnalysisContributor.CODE_ANOMALIES_QI_NAME, "Empty blocks", emptyBlockFinding);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The group starts with the commented-out code finding and gains the empty block finding
		// before it is registered and attached to the indicator.
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor("General checks", commentedOutCodeFinding);
		group.add(emptyBlockFinding);
		template.registerAnalysisGroup(group);
		AnalysisContributor.getOrCreateCodeAnomaliesIndicator(template).addGroup(group);
	}
}
