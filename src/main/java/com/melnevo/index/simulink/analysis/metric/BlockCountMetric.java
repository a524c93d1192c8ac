/*
 * Counts every block nested in the model at any depth, leaving out the model itself, and returns
 * the count as the metric value.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.io.Serializable;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the blocks of a Simulink model, at all nesting levels. */
@ASimulinkMetricAnalysis(name = "Blocks", description = "Number of blocks.", internalName = "simulink-blocks")
public class BlockCountMetric extends SimulinkMetricAnalysisBase {

	/** {@inheritDoc} */
	@Override
	public Serializable calculateMetricValue(SimulinkModel model) {
		// Counting in a double makes the returned value box to a Double.
		double count = 0;
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// The depth-first list holds the model too, so without this check a model with three
			// blocks would report 4.
			if (block != model) {
				++count;
			}
		}
		return count;
	}
}
