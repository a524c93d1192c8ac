/*
 * Computes the "S-Functions" metric of a Simulink model by passing the single type name S-Function
 * to the inherited countBlocksOfTypes and returning its result.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** Counts the S-function blocks of a Simulink model. */
@ASimulinkMetricAnalysis(name = "S-Functions", description = "Number of S-function blocks.", internalName = "simulink-s-functions")
public class SFunctionCountMetric extends SimulinkMetricAnalysisBase {

	/** {@inheritDoc} */
	@Override
	public Serializable calculateMetricValue(SimulinkModel model) {
		// The hyphen is part of the type name. The value comes from the base class, unchanged.
		return countBlocksOfTypes(model, CollectionUtils.asHashSet("S-Function"));
	}
}
