package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.io.Serializable;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;

/** Counts the Stateflow charts of a Simulink model. */
@ASimulinkMetricAnalysis(name = "Stateflow Charts", description = "Number of Stateflow charts.", internalName = "simulink-stateflow-charts")
public class StateflowChartCountMetric extends SimulinkMetricAnalysisBase {

	/** {@inheritDoc} */
	@Override
	public Serializable calculateMetricValue(SimulinkModel model) {
		return (double) countCharts(model);
	}

	/** Returns the number of Stateflow charts of the given model. */
	public static int countCharts(SimulinkModel model) {
		StateflowMachine machine = model.getStateflowMachine();
		int count = 0;
		if (machine != null) {
			for (@SuppressWarnings("unused") StateflowChart chart : machine.getCharts()) {
				++count;
			}
		}
		return count;
	}
}
