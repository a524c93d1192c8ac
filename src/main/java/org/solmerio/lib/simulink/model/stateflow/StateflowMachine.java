package org.solmerio.lib.simulink.model.stateflow;

import java.util.ArrayList;
import java.util.List;

/** The Stateflow machine of a model: its charts. */
public class StateflowMachine {

	/** The charts. */
	private final List<StateflowChart> charts = new ArrayList<>();

	/** Returns the charts. */
	public List<StateflowChart> getCharts() {
		return charts;
	}
}
