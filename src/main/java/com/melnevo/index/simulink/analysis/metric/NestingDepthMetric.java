package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.io.Serializable;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** Determines the nesting depth of the blocks of a Simulink model: 0 for a model without blocks. */
@ASimulinkMetricAnalysis(name = "Nesting Depth", description = "Maximal nesting depth of the blocks.", internalName = "simulink-nesting-depth")
public class NestingDepthMetric extends SimulinkMetricAnalysisBase {

	/** {@inheritDoc} */
	@Override
	public Serializable calculateMetricValue(SimulinkModel model) {
		return (double) depthBelow(model);
	}

	/** Returns the number of nesting levels below the given block. */
	private static int depthBelow(SimulinkBlock block) {
		int depth = 0;
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			depth = Math.max(depth, 1 + depthBelow(subBlock));
		}
		return depth;
	}
}
