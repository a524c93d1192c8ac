package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.io.Serializable;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Determines the largest number of blocks directly contained in one subsystem (or the model) of a Simulink model. */
@ASimulinkMetricAnalysis(name = "Maximum Blocks in Subsystem", description = "Largest number of blocks in one subsystem.", internalName = "simulink-max-blocks-in-subsystem")
public class MaximumBlocksInSubsystemMetric extends SimulinkMetricAnalysisBase {

	/** {@inheritDoc} */
	@Override
	public Serializable calculateMetricValue(SimulinkModel model) {
		double maximum = 0;
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			maximum = Math.max(maximum, countSubBlocks(block));
		}
		return maximum;
	}

	/** Returns the number of blocks directly contained in the given block. */
	public static int countSubBlocks(SimulinkBlock block) {
		int count = 0;
		for (@SuppressWarnings("unused") SimulinkBlock subBlock : block.getSubBlocks()) {
			++count;
		}
		return count;
	}
}
