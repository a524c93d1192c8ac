/*
 * Computes the "Library Links" metric of a Simulink model by passing the single type name
 * Reference to the inherited countBlocksOfTypes and returning its result.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** Counts the library links of a Simulink model. */
@ASimulinkMetricAnalysis(name = "Library Links", description = "Number of library links.", internalName = "simulink-library-links")
public class LibraryLinkCountMetric extends SimulinkMetricAnalysisBase {

	/** {@inheritDoc} */
	@Override
	public Serializable calculateMetricValue(SimulinkModel model) {
		// The one-element set is rebuilt on each call, and the base class result is returned
		// unchanged as the metric value.
		return countBlocksOfTypes(model, CollectionUtils.asHashSet("Reference"));
	}
}
