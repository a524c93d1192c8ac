package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.io.Serializable;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the MATLAB Function blocks of a Simulink model. */
@ASimulinkMetricAnalysis(name = "MATLAB Functions", description = "Number of MATLAB Function blocks.", internalName = "simulink-matlab-functions")
public class MatlabFunctionCountMetric extends SimulinkMetricAnalysisBase {

	/** {@inheritDoc} */
	@Override
	public Serializable calculateMetricValue(SimulinkModel model) {
		double count = 0;
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if (isMatlabFunction(block)) {
				++count;
			}
		}
		return count;
	}

	/** Returns whether the given block is a MATLAB Function block (a subsystem realized as such). */
	public static boolean isMatlabFunction(SimulinkBlock block) {
		return "SubSystem".equals(block.getType()) && "MATLAB Function".equals(block.getParameter("SFBlockType"));
	}
}
