package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.io.Serializable;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;

/** Counts the Stateflow states of a Simulink model, including those of nested charts. */
@ASimulinkMetricAnalysis(name = "States", description = "Number of Stateflow states.", internalName = "simulink-states")
public class StateCountMetric extends SimulinkMetricAnalysisBase {

	/** {@inheritDoc} */
	@Override
	public Serializable calculateMetricValue(SimulinkModel model) {
		StateflowMachine machine = model.getStateflowMachine();
		double count = 0;
		if (machine != null) {
			for (StateflowChart chart : machine.getCharts()) {
				count += countStates(chart);
			}
		}
		return count;
	}

	/** Returns the number of states of the given chart and of the charts nested in its states. */
	private static int countStates(StateflowChart chart) {
		int count = 0;
		for (StateflowNodeBase node : chart.getNodes()) {
			if (node instanceof StateflowState) {
				++count;
				StateflowState state = (StateflowState) node;
				if (state.isSubChart()) {
					count += countStates(state.getSubViewer());
				}
			}
		}
		return count;
	}
}
