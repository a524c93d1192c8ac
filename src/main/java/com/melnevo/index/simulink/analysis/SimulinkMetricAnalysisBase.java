package com.melnevo.index.simulink.analysis;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Base class of the analyses that compute one metric value for a Simulink model. Subclasses are described by an
 * {@link ASimulinkMetricAnalysis} annotation and need a public no-argument constructor.
 */
public abstract class SimulinkMetricAnalysisBase {

	/** Computes the metric value for the given model. */
	public abstract Serializable calculateMetricValue(SimulinkModel model) throws SolmeRioException;

	/** Returns the number of blocks of the model (the model itself excluded) whose type is one of the given. */
	protected static double countBlocksOfTypes(SimulinkModel model, Set<String> types) {
		int count = 0;
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if (block != model && types.contains(block.getType())) {
				++count;
			}
		}
		return count;
	}
}
