package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.ASimulinkFindingAnalysis;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Set;

import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Checks {@link NumericThresholds#getYellowThreshold() yellow} and {@link NumericThresholds#getRedThreshold() red} threshold for
 * subsystem count (subsystems in a model).
 */
@ASimulinkFindingAnalysis(name = "Too many subsystems", description = "Marks models with many subsystems.", group = "Subsystems", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class SubsystemCountFinding extends ThresholdFindingAnalysisBase {

	/**
	 * Shared by all instances. It must be set before analysis; otherwise getThresholds returns
	 * null and analyzeModel throws a NullPointerException.
	 */
	private static NumericThresholds thresholds;

	/** Sets the given thresholds as the thresholds for all instances of {@link SubsystemCountFinding}. */
	public static void setThresholds(NumericThresholds newThresholds) {
		thresholds = newThresholds;
	}

	@Override
	protected NumericThresholds getThresholds() {
		return thresholds;
	}

	@Override
	protected Set<String> getCountedTypes() {
		// Only blocks whose type is exactly "SubSystem" are counted.
		return CollectionUtils.asHashSet("SubSystem");
	}

	@Override
	protected String getMetricIdentifier() {
		return "subsystem count";
	}
}
