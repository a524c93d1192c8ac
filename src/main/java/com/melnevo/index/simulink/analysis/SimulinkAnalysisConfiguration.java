/*
 * Sets up a Simulink analysis with seven metric classes, eight finding classes and five exposed
 * threshold pairs. The constructor builds descriptors from the class arrays, and the base class
 * keeps them for later use. configureProject builds one runner trigger, adds the enabled metrics
 * and findings to it, and hands the thresholds to the finding classes through class-level setters.
 * It also writes the thresholds into the trigger so the runner can apply them again after a
 * restart.
 */
package com.melnevo.index.simulink.analysis;

import com.melnevo.index.simulink.analysis.finding.LibraryLinkCountFinding;
import com.melnevo.index.simulink.analysis.finding.LoopCountFinding;
import com.melnevo.index.simulink.analysis.finding.NestingDepthFinding;
import com.melnevo.index.simulink.analysis.finding.SFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.SingleChildStateFinding;
import com.melnevo.index.simulink.analysis.finding.SubsystemCountFinding;
import com.melnevo.index.simulink.analysis.finding.UnconnectedLineFinding;
import com.melnevo.index.simulink.analysis.finding.UnconnectedPortFinding;
import com.melnevo.index.simulink.analysis.metric.BlockCountMetric;
import com.melnevo.index.simulink.analysis.metric.LibraryLinkCountMetric;
import com.melnevo.index.simulink.analysis.metric.LoopCountMetric;
import com.melnevo.index.simulink.analysis.metric.NestingDepthMetric;
import com.melnevo.index.simulink.analysis.metric.SFunctionCountMetric;
import com.melnevo.index.simulink.analysis.metric.StateCountMetric;
import com.melnevo.index.simulink.analysis.metric.SubsystemCountMetric;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;

/**
 * Configuration factory for Simulink analysis.
 */
@SuppressWarnings("restriction")
public class SimulinkAnalysisConfiguration extends
		SimulinkAnalysisConfigurationBase {

	/** Nesting depth thresholds. */
	@AConfigExposed(name = "Nesting Depth Thresholds", description = "Thresholds for nesting depth.")
	private NumericThresholds nestingDepthThresholds = new NumericThresholds(
			3, 5);

	/** Library link thresholds. */
	@AConfigExposed(name = "Library Link Count Thresholds", description = "Thresholds for library links.")
	private NumericThresholds libraryLinksThresholds = new NumericThresholds(
			10, 20);

	/** Loop thresholds. */
	@AConfigExposed(name = "Loop Thresholds", description = "Thresholds for loops.")
	private NumericThresholds loopThresholds = new NumericThresholds(10, 20);

	/** S-function thresholds. */
	@AConfigExposed(name = "S-Function Thresholds", description = "Thresholds for S-functions.")
	private NumericThresholds sFunctionThresholds = new NumericThresholds(10,
			20);

	/** Subsystem thresholds. */
	@AConfigExposed(name = "Subystem Thresholds", description = "Thresholds for subsystems.")
	private NumericThresholds subsystemThresholds = new NumericThresholds(10,
			20);

	/** Finding index partition for internal checks. */
	static final String SIMULINK_CHECK_CATEGORY = "Simulink Internal Checks";

	/** The metrics we support. */
	private static final Class<? extends SimulinkMetricAnalysisBase>[] AVAILABLE_METRICS = new Class[] {
			BlockCountMetric.class, StateCountMetric.class,
			NestingDepthMetric.class, SubsystemCountMetric.class,
			LibraryLinkCountMetric.class, LoopCountMetric.class,
			SFunctionCountMetric.class };

	/** The findings we support. */
	private static final Class<? extends SimulinkFindingAnalysisBase>[] AVAILABLE_FINDINGS = new Class[] {
			UnconnectedPortFinding.class, UnconnectedLineFinding.class,
			SingleChildStateFinding.class, NestingDepthFinding.class,
			LibraryLinkCountFinding.class, LoopCountFinding.class,
			SFunctionCountFinding.class, SubsystemCountFinding.class };

	/** Constructor */
	public SimulinkAnalysisConfiguration() {
		// Each metric class must carry its analysis annotation; the base class asserts on a
		// missing one, so adding an unannotated class to the array fails right here in the
		// constructor.
		createMetricDescriptors(AVAILABLE_METRICS);
		createFindingDescriptors(AVAILABLE_FINDINGS);
		// The descriptors are created first, so both they and the threshold fields exist before
		// autoExpose runs.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(
				SimulinkAnalysisRunner.class);

		// Only metrics whose descriptor is enabled add a "metric.class" parameter and a schema
		// entry.
		configureMetrics(proxy, trigger);
		// Findings whose enablement is not OFF add a "finding.class" parameter and are filed under
		// the "Simulink Internal Checks" partition.
		configureFindings(proxy, trigger, SIMULINK_CHECK_CATEGORY);

		// These are static calls on the finding classes, so the values are not tied to this
		// configuration instance.
		NestingDepthFinding.setThresholds(nestingDepthThresholds);
		LibraryLinkCountFinding.setThresholds(libraryLinksThresholds);
		LoopCountFinding.setThresholds(loopThresholds);
		SFunctionCountFinding.setThresholds(sFunctionThresholds);
		SubsystemCountFinding.setThresholds(subsystemThresholds);
		// the runner sets them again from its trigger, when the triggers are loaded after a restart
		StringBuilder thresholds = new StringBuilder();
		// The array order fixes the string order: nesting depth, library links, loops,
		// S-functions, subsystems. Whatever parses the "thresholds" parameter must use the same
		// order.
		for (NumericThresholds threshold : new NumericThresholds[] { nestingDepthThresholds, libraryLinksThresholds,
				loopThresholds, sFunctionThresholds, subsystemThresholds }) {
			// Each entry is the yellow value, a comma, the red value and a space. With the
			// defaults this gives five pairs, starting with nesting depth 3 and 5, and trim drops
			// the last space.
			thresholds.append(threshold.getYellowThreshold()).append(',').append(threshold.getRedThreshold()).append(' ');
		}
		trigger.addBlockParameter("thresholds", "values", thresholds.toString().trim());

		// The trigger is registered only after every class and threshold parameter has been added
		// to the builder.
		proxy.createTrigger(trigger);
	}

}
