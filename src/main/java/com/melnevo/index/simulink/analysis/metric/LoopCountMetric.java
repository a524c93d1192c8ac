/*
 * Computes the "Loops" metric of a Simulink model by handing three iterator block type names to
 * the inherited countBlocksOfTypes in a single call.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** Counts the loops (for, for-each and while iterator blocks) of a Simulink model. */
@ASimulinkMetricAnalysis(name = "Loops", description = "Number of for, for-each and while iterator blocks.", internalName = "simulink-loops")
public class LoopCountMetric extends SimulinkMetricAnalysisBase {

	/** {@inheritDoc} */
	@Override
	public Serializable calculateMetricValue(SimulinkModel model) {
		// ForIterator, ForEach and WhileIterator go into one hash set, so one call gives one
		// combined value rather than three values to be added, and the order of the names does not
		// matter.
		return countBlocksOfTypes(model, CollectionUtils.asHashSet("ForIterator", "ForEach", "WhileIterator"));
	}
}
