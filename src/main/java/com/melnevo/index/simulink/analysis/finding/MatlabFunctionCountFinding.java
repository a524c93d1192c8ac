package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.ASimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;
import com.melnevo.index.simulink.analysis.metric.MatlabFunctionCountMetric;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** Checks the yellow and red threshold for the MATLAB function count of a Simulink model. */
@ASimulinkFindingAnalysis(name = "Too many MATLAB Functions", description = "Marks models with many MATLAB Function blocks.", group = "MATLAB Functions", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class MatlabFunctionCountFinding extends SimulinkFindingAnalysisBase {

	/** The thresholds shared by all instances; they must be set before the analysis. */
	private static NumericThresholds thresholds;

	/** Sets the given thresholds as the thresholds for all instances. */
	public static void setThresholds(NumericThresholds newThresholds) {
		thresholds = newThresholds;
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		double count = (Double) new MatlabFunctionCountMetric().calculateMetricValue(model);
		if (count > thresholds.getRedThreshold()) {
			createFindingForBlock(model, "Violation of MATLAB function count threshold " + (int) thresholds.getRedThreshold() + ": "
					+ (int) count, ETrafficLightColor.RED, count);
		} else if (count > thresholds.getYellowThreshold()) {
			createFindingForBlock(model, "Violation of MATLAB function count threshold " + (int) thresholds.getYellowThreshold() + ": "
					+ (int) count, ETrafficLightColor.YELLOW, count);
		}
	}
}
