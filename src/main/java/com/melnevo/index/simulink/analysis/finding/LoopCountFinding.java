package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.ASimulinkFindingAnalysis;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Set;

import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Checks {@link NumericThresholds#getYellowThreshold() yellow} and {@link NumericThresholds#getRedThreshold() red} threshold for
 * loop count in a Simulink model (number of for, for-each and while iterator blocks).
 */
@ASimulinkFindingAnalysis(name = "Too many loops", description = "Marks models with many loops.", group = "Loops", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class LoopCountFinding extends ThresholdFindingAnalysisBase {

	/**
	 * Shared by all instances. It must be set before analysis; otherwise getThresholds returns
	 * null and analyzeModel throws a NullPointerException.
	 */
	private static NumericThresholds thresholds;

	/** Sets the given thresholds as the thresholds for all instances of {@link LoopCountFinding}. */
	public static void setThresholds(NumericThresholds newThresholds) {
		thresholds = newThresholds;
	}

	@Override
	protected NumericThresholds getThresholds() {
		return thresholds;
	}

	@Override
	protected Set<String> getCountedTypes() {
		// A block of any of these three types counts as one loop.
		return CollectionUtils.asHashSet("ForIterator", "ForEach", "WhileIterator");
	}

	@Override
	protected String getMetricIdentifier() {
		return "loop count";
	}
}
