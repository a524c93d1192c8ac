package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.ASimulinkFindingAnalysis;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Set;

import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Checks {@link NumericThresholds#getYellowThreshold() yellow} and {@link NumericThresholds#getRedThreshold() red} threshold for
 * library link count (number of library references).
 */
@ASimulinkFindingAnalysis(name = "Too many library links", description = "Marks models with many library links.", group = "Library Links", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class LibraryLinkCountFinding extends ThresholdFindingAnalysisBase {

	/**
	 * Shared by all instances. It must be set before analysis; otherwise getThresholds returns
	 * null and analyzeModel throws a NullPointerException.
	 */
	private static NumericThresholds thresholds;

	/** Sets the given thresholds as the thresholds for all instances of {@link LibraryLinkCountFinding}. */
	public static void setThresholds(NumericThresholds newThresholds) {
		thresholds = newThresholds;
	}

	@Override
	protected NumericThresholds getThresholds() {
		return thresholds;
	}

	@Override
	protected Set<String> getCountedTypes() {
		// Only blocks whose type is exactly "Reference" count as library links.
		return CollectionUtils.asHashSet("Reference");
	}

	@Override
	protected String getMetricIdentifier() {
		return "library link count";
	}
}
