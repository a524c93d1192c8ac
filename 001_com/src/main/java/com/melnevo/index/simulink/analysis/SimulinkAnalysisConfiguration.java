/*
 * Exposes one pair of numeric thresholds per count-based Simulink finding as configuration, and
 * registers the metric and finding analysis classes at construction. When a project is configured,
 * it builds one trigger for SimulinkAnalysisRunner, adds the metric and finding parameters, then
 * serializes a map from simple class name to thresholds into a Base64 string block parameter.
 * getThresholdsConfigurationForAnalysis is the only link between a finding class and its threshold
 * field. Both buildThresholdParametersMap and getFindingPropertyDescriptions rely on it, so a new
 * threshold finding needs a field here and a branch there.
 */
package com.melnevo.index.simulink.analysis;

import com.melnevo.index.simulink.analysis.finding.LibraryLinkCountFinding;
import com.melnevo.index.simulink.analysis.finding.LoopCountFinding;
import com.melnevo.index.simulink.analysis.finding.MatlabFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.MaximumBlocksInSubsystemFinding;
import com.melnevo.index.simulink.analysis.finding.NestingDepthFinding;
import com.melnevo.index.simulink.analysis.finding.SFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.SingleChildStateFinding;
import com.melnevo.index.simulink.analysis.finding.StateflowChartCountFinding;
import com.melnevo.index.simulink.analysis.finding.SubsystemCountFinding;
import com.melnevo.index.simulink.analysis.finding.ThresholdFindingAnalysisBase;
import com.melnevo.index.simulink.analysis.finding.UnconnectedLineFinding;
import com.melnevo.index.simulink.analysis.finding.UnconnectedPortFinding;
import com.melnevo.index.simulink.analysis.metric.BlockCountMetric;
import com.melnevo.index.simulink.analysis.metric.LibraryLinkCountMetric;
import com.melnevo.index.simulink.analysis.metric.LoopCountMetric;
import com.melnevo.index.simulink.analysis.metric.MatlabFunctionCountMetric;
import com.melnevo.index.simulink.analysis.metric.MaximumBlocksInSubsystemMetric;
import com.melnevo.index.simulink.analysis.metric.NestingDepthMetric;
import com.melnevo.index.simulink.analysis.metric.SFunctionCountMetric;
import com.melnevo.index.simulink.analysis.metric.StateCountMetric;
import com.melnevo.index.simulink.analysis.metric.StateflowChartCountMetric;
import com.melnevo.index.simulink.analysis.metric.SubsystemCountMetric;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Base64;
import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This class contains the configuration options for the SimulinkAnalysis. It
 * allows users to configure thresholds for the different findings analyses.
 */
public class SimulinkAnalysisConfiguration extends SimulinkAnalysisConfigurationBase {

	/**
	 * A threshold field only takes effect through its branch in
	 * getThresholdsConfigurationForAnalysis; a field with no branch is never serialized or
	 * described.
	 */
	@AConfigExposed(name = "Nesting Depth Thresholds", description = "Thresholds for nesting depth.")
	private NumericThresholds nestingDepthThresholds = new NumericThresholds(3, 5);
	@AConfigExposed(name = "Library Link Count Thresholds", description = "Thresholds for library links.")
	private NumericThresholds libraryLinksThresholds = new NumericThresholds(10, 20);
	@AConfigExposed(name = "Loop Thresholds", description = "Thresholds for loops.")
	private NumericThresholds loopThresholds = new NumericThresholds(10, 20);
	@AConfigExposed(name = "MATLAB Function Thresholds", description = "Thresholds for MATLAB functions.")
	private NumericThresholds matlabFunctionThresholds = new NumericThresholds(10, 20);
	@AConfigExposed(name = "Maximum Blocks in Subsystem Thresholds", description = "Thresholds for maximum blocks in subsystem.")
	private NumericThresholds maximumBlocksInSubsystemThresholds = new NumericThresholds(10, 20);
	@AConfigExposed(name = "S-Function Thresholds", description = "Thresholds for S-functions.")
	private NumericThresholds sFunctionThresholds = new NumericThresholds(10, 20);
	@AConfigExposed(name = "Stateflow Charts Thresholds", description = "Thresholds for stateflow charts.")
	private NumericThresholds stateflowChartsThresholds = new NumericThresholds(10, 20);
	@AConfigExposed(name = "Subystem Thresholds", description = "Thresholds for subsystems.")
	private NumericThresholds subsystemThresholds = new NumericThresholds(10, 20);

	/** Name of category for Simulink Internal Checks. */
	final static String SIMULINK_CHECK_CATEGORY = "Simulink Internal Checks";

	/** The available metric analyses. */
	@SuppressWarnings("unchecked") // generic array creation
	private final static Class<? extends SimulinkMetricAnalysisBase>[] AVAILABLE_METRICS = new Class[] { BlockCountMetric.class, StateCountMetric.class, MatlabFunctionCountMetric.class, MaximumBlocksInSubsystemMetric.class, NestingDepthMetric.class, SubsystemCountMetric.class, LibraryLinkCountMetric.class, LoopCountMetric.class, SFunctionCountMetric.class, StateflowChartCountMetric.class };
	/** The available finding analyses. */
	@SuppressWarnings("unchecked") // generic array creation
	private final static Class<? extends SimulinkFindingAnalysisBase>[] AVAILABLE_FINDINGS = new Class[] { UnconnectedPortFinding.class, UnconnectedLineFinding.class,
			SingleChildStateFinding.class,
			NestingDepthFinding.class, LibraryLinkCountFinding.class, LoopCountFinding.class,
			MatlabFunctionCountFinding.class, MaximumBlocksInSubsystemFinding.class, SFunctionCountFinding.class,
			StateflowChartCountFinding.class, SubsystemCountFinding.class };

	/**
	 * These names are the keys under which getFindingPropertyDescriptions adds the two threshold
	 * descriptions.
	 */
	public final static String RED_THRESHOLD_PROPERTY_NAME = "Red Threshold";
	public final static String YELLOW_THRESHOLD_PROPERTY_NAME = "Yellow Threshold";

	/** Constructor. */
	public SimulinkAnalysisConfiguration() {
		createMetricDescriptors(AVAILABLE_METRICS);
		// Three of the listed findings have no threshold field, so the lookup returns null for
		// them and they get neither threshold properties nor an entry in the serialized map.
		createFindingDescriptors(AVAILABLE_FINDINGS);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// All metric, finding and threshold parameters go onto this single trigger, which is
		// registered only at the end, after every parameter is added.
		TriggerBuilder trigger = new TriggerBuilder(SimulinkAnalysisRunner.class);

		// add metric block parameters
		configureMetrics(proxy, trigger);

		configureFindings(proxy, trigger, SIMULINK_CHECK_CATEGORY);

		// The map is built from the current field values at configuration time, so later changes
		// to the fields do not reach an already created trigger.
		HashMap<String, NumericThresholds> thresholdsMap = buildThresholdParametersMap();
		try {
			// Base64 turns the serialized byte array into text so it fits a string block
			// parameter. The reader must decode it and deserialize a HashMap keyed by simple class
			// names, for example "LoopCountFinding".
			trigger.addBlockParameter("metricThresholds", "serializedThresholds", Base64.getEncoder().encodeToString(StorageUtils.serialize(thresholdsMap)));
		} catch (StorageException e) {
			// If this is thrown, proxy.createTrigger is never reached, so no trigger is created.
			throw new ProjectConfigurationException("IO Exception while serializing threshold parameters to pass them to analysis.", e);
		}

		proxy.createTrigger(trigger);
	}

	/**
	 * Maps the simple names of all enabled threshold finding analyses to their
	 * configured thresholds.
	 */
	private HashMap<String, NumericThresholds> buildThresholdParametersMap() {
		HashMap<String, NumericThresholds> thresholdsMap = new HashMap<>();

		// Keeps only findings that are not switched OFF and that subclass
		// ThresholdFindingAnalysisBase. Collecting into a set drops duplicate classes.
		Set<Class<? extends SimulinkFindingAnalysisBase>> enabledThresholdAnalyses = findingAnalyses.stream()
				.filter(p -> p.getSecond().getEnablement() != EFindingEnablement.OFF)
				.filter(p -> ThresholdFindingAnalysisBase.class.isAssignableFrom(p.getFirst()))
				.map(p -> p.getFirst())
				.collect(Collectors.toSet());

		for (Class<? extends SimulinkFindingAnalysisBase> analysisClass : enabledThresholdAnalyses) {
			// For example, an enabled NestingDepthFinding yields the key "NestingDepthFinding"
			// mapped to nestingDepthThresholds.
			NumericThresholds thresholds = getThresholdsConfigurationForAnalysis(analysisClass.getSimpleName());
			// A threshold subclass without a branch in the lookup returns null and is left out, so
			// the map never holds null values.
			if (thresholds != null) {
				thresholdsMap.put(analysisClass.getSimpleName(), thresholds);
			}
		}

		// If no threshold finding is enabled, this is an empty map, and it is still serialized and
		// passed on.
		return thresholdsMap;
	}

	/** {@inheritDoc} */
	@Override
	protected PairList<String, String> getFindingPropertyDescriptions(Class<? extends SimulinkFindingAnalysisBase> findingClass) {
		PairList<String, String> descriptions = super.getFindingPropertyDescriptions(findingClass);
		// The check here looks at the class name only, not at enablement. A disabled threshold
		// finding therefore still gets its threshold properties described.
		NumericThresholds thresholds = getThresholdsConfigurationForAnalysis(findingClass.getSimpleName());
		if (thresholds == null) {
			// Findings without thresholds keep exactly the base class's descriptions.
			return descriptions;
		}

		// Yellow is added before red, so the descriptions list them in that order.
		descriptions.add(YELLOW_THRESHOLD_PROPERTY_NAME, "The threshold for yellow findings of this type.");
		descriptions.add(RED_THRESHOLD_PROPERTY_NAME, "The threshold for red findings of this type.");
		return descriptions;
	}

	/**
	 * Returns the configured thresholds for the analysis with the given simple
	 * class name, or null if it has none.
	 */
	private NumericThresholds getThresholdsConfigurationForAnalysis(String simpleName) {
		// Matching is by simple name only. Any class whose simple name equals one of these finding
		// names gets that finding's thresholds. The field object itself is returned, not a copy.
		if (simpleName.equals(NestingDepthFinding.class.getSimpleName())) {
			return nestingDepthThresholds;
		} else if (simpleName.equals(LibraryLinkCountFinding.class.getSimpleName())) {
			return libraryLinksThresholds;
		} else if (simpleName.equals(LoopCountFinding.class.getSimpleName())) {
			return loopThresholds;
		} else if (simpleName.equals(MatlabFunctionCountFinding.class.getSimpleName())) {
			return matlabFunctionThresholds;
		} else if (simpleName.equals(MaximumBlocksInSubsystemFinding.class.getSimpleName())) {
			return maximumBlocksInSubsystemThresholds;
		} else if (simpleName.equals(SFunctionCountFinding.class.getSimpleName())) {
			return sFunctionThresholds;
		} else if (simpleName.equals(StateflowChartCountFinding.class.getSimpleName())) {
			return stateflowChartsThresholds;
		} else if (simpleName.equals(SubsystemCountFinding.class.getSimpleName())) {
			return subsystemThresholds;
		}

		// Reached for every name without a branch, for example "UnconnectedPortFinding". Both
		// callers test for null before using the result.
		return null;
	}
}
