/*
 * Computes the "Subsystems" metric of a Simulink model by passing the single type name SubSystem
 * to the inherited countBlocksOfTypes.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** Counts the subsystems of a Simulink model. */
@ASimulinkMetricAnalysis(name = "Subsystems", description = "Number of subsystems.", internalName = "simulink-subsystems")
public class SubsystemCountMetric extends SimulinkMetricAnalysisBase {

	/** {@inheritDoc} */
	@Override
	public Serializable calculateMetricValue(SimulinkModel model) {
		// The type name is written with a capital S in System. The base class result is returned
		// as the metric value.
		return countBlocksOfTypes(model, CollectionUtils.asHashSet("SubSystem"));
	}
}
