package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.ASimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;

/** Marks Stateflow states whose nested chart contains exactly one state, which adds nesting without structure. */
@ASimulinkFindingAnalysis(name = "Single child state", description = "Marks states with exactly one child state.", group = "Stateflow States", qualityIndicator = "Structure", enablement = EFindingEnablement.YELLOW)
public class SingleChildStateFinding extends SimulinkFindingAnalysisBase {

	/** {@inheritDoc} */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		analyzeStates(model, state -> {
			if (state.isSubChart() && countChildStates(state) == 1) {
				createFindingForNode(state, "State has a single child state");
			}
		});
	}

	/** Returns the number of states in the chart nested in the given state. */
	private static int countChildStates(StateflowState state) {
		int count = 0;
		for (StateflowNodeBase node : state.getSubViewer().getNodes()) {
			if (node instanceof StateflowState) {
				++count;
			}
		}
		return count;
	}
}
