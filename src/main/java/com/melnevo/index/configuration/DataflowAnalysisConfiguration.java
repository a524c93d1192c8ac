/*
 * Declares the two dataflow findings and wires them into a project: dead stores for Java, C# and
 * ABAP, and null pointer dereferences for Java and C#. configureProject turns each finding's
 * current enablement into an on/off switch on one parallel trigger for
 * DataFlowFindingsSynchronizer, then files both findings under the dataflow finding category.
 * registerQualityIndicators puts both into one "Dataflow" analysis group, which is also attached
 * to the code anomalies indicator.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.dataflow.DataFlowFindingsSynchronizer;
import com.melnevo.index.dataflow.DataflowFindingsCreatorBase;
import com.melnevo.index.dataflow.deadstore.DeadStoreAnalysisFindingsCreator;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/** Configuration of the dataflow analyses: dead stores and null pointer dereferences. */
public class DataflowAnalysisConfiguration extends AnalysisConfigurationBase {

	/** Finding for values that are assigned but never read. */
	private final FindingDescriptor deadStoreFinding = new FindingDescriptor(
			DeadStoreAnalysisFindingsCreator.FINDINGS_GROUP, EAnalysisTool.MELNEVO,
			EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.ABAP), EFindingEnablement.YELLOW,
			"A value is assigned to a variable but never read.");

	/** Finding for dereferences of values that may be null. */
	private final FindingDescriptor nullPointerFinding = new FindingDescriptor("Null pointer dereference",
			EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.JAVA, ELanguage.CS), EFindingEnablement.RED,
			"A variable that may be null is dereferenced.");

	/** Constructor. */
	public DataflowAnalysisConfiguration() {
		// Runs after the field initializers, so both finding descriptors already exist when
		// autoExpose is called.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(DataFlowFindingsSynchronizer.class, ETriggerConcurrency.PARALLEL);
		// The flag is "false" only when the finding is OFF; any other enablement, such as the
		// default YELLOW, gives "true".
		trigger.addBlockParameter("enable-dead-store", "processor",
				String.valueOf(deadStoreFinding.getEnablement() != EFindingEnablement.OFF));
		trigger.addBlockParameter("enable-null-pointer", "processor",
				String.valueOf(nullPointerFinding.getEnablement() != EFindingEnablement.OFF));
		proxy.createTrigger(trigger);
		proxy.addFindingsSchemaEntry(DataflowFindingsCreatorBase.FINDING_CATEGORY, deadStoreFinding.getName(),
				deadStoreFinding);
		// This literal matches the name passed to the null pointer descriptor, whereas the dead
		// store entry reads its name from its descriptor, so renaming this finding means changing
		// both strings.
		proxy.addFindingsSchemaEntry(DataflowFindingsCreatorBase.FINDING_CATEGORY, "Null pointer dereference",
				nullPointerFinding);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The group starts with the dead store finding and gains the null pointer finding before
		// registration, so it holds both findings when it reaches the template and the code
		// anomalies indicator.
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor("Dataflow", deadStoreFinding);
		group.add(nullPointerFinding);
		template.registerAnalysisGroup(group);
		AnalysisContributor.getOrCreateCodeAnomaliesIndicator(template).addGroup(group);
	}
}
