/*
 * Configures the analysis of literals repeated within a file. configureProject sets up a parallel
 * trigger for RedundantLiteralFindingsSynchronizer and passes it the configured threshold. It also
 * adds the finding to the findings schema under "Redundancy". registerQualityIndicators wraps the
 * same finding in an analysis group, registers the group and adds it to the code anomalies
 * indicator. Both methods share one descriptor field, so the schema entry and the indicator group
 * always describe the same finding. That finding covers every ELanguage value and has YELLOW
 * enablement.
 */
package com.melnevo.index.audit.analysis.redundantliterals;

import com.melnevo.index.configuration.AnalysisContributor;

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

/** Configuration of the analysis of literals repeated within a file. */
public class RedundantLiteralAnalysisConfiguration extends AnalysisConfigurationBase {

	/** Finding for repeated literals. */
	private final FindingDescriptor redundantLiteralFinding = new FindingDescriptor(
			RedundantLiteralFindingsSynchronizer.FINDING_GROUP_NAME, EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
			"A literal used several times is better defined once as a constant.");

	/** Number of occurrences from which a literal is reported. */
	@AConfigExposed(name = "Occurrence threshold", description = "Number of occurrences in a file from which a literal is reported.")
	private int threshold = 3;

	/** Constructor. */
	public RedundantLiteralAnalysisConfiguration() {
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(RedundantLiteralFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		// The threshold goes to the trigger as text under block "occurrences", attribute
		// "threshold". With the default of 3, the parameter value is "3". The value is read when
		// this method runs, so later changes to the field do not reach a trigger that was already
		// built.
		trigger.addBlockParameter("occurrences", "threshold", String.valueOf(threshold));
		proxy.createTrigger(trigger);
		// The group name and descriptor match those in registerQualityIndicators, which keeps the
		// schema entry and the indicator group on one finding.
		proxy.addFindingsSchemaEntry("Redundancy", RedundantLiteralFindingsSynchronizer.FINDING_GROUP_NAME,
				redundantLiteralFinding);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(
				RedundantLiteralFindingsSynchronizer.FINDING_GROUP_NAME, redundantLiteralFinding);
		template.registerAnalysisGroup(group);
		// The same group is registered with the template and also added to the code anomalies
		// indicator that AnalysisContributor returns or creates.
		AnalysisContributor.getOrCreateCodeAnomaliesIndicator(template).addGroup(group);
	}
}
