package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.ASimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;
import com.melnevo.index.simulink.analysis.metric.StateflowChartCountMetric;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** Checks the yellow and red threshold for the Stateflow chart count of a Simulink model. */
@ASimulinkFindingAnalysis(name = "Too many Stateflow charts", description = "Marks models with many Stateflow charts.", group = "Stateflow Charts", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class StateflowChartCountFinding extends SimulinkFindingAnalysisBase {

	/** The thresholds shared by all instances; they must be set before the analysis. */
	private static NumericThresholds thresholds;

	/** Sets the given thresholds as the thresholds for all instances. */
	public static void setThresholds(NumericThresholds newThresholds) {
		thresholds = newThresholds;
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		double count = StateflowChartCountMetric.countCharts(model);
		if (count > thresholds.getRedThreshold()) {
			createFindingForBlock(model, "Violation of Stateflow chart count threshold " + (int) thresholds.getRedThreshold() + ": "
					+ (int) count, ETrafficLightColor.RED, count);
		} else if (count > thresholds.getYellowThreshold()) {
			createFindingForBlock(model, "Violation of Stateflow chart count threshold " + (int) thresholds.getYellowThreshold() + ": "
					+ (int) count, ETrafficLightColor.YELLOW, count);
		}
	}
}
