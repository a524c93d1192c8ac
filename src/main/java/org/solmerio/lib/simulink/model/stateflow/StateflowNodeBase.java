package org.solmerio.lib.simulink.model.stateflow;

import org.solmerio.lib.simulink.model.SimulinkElementBase;

/** A node of a Stateflow chart (a state or a junction). */
public abstract class StateflowNodeBase extends SimulinkElementBase {

	/** The Stateflow id. */
	private final String id;

	/** The chart the node is drawn in. */
	private StateflowChart parentChart;

	/** Constructor. */
	protected StateflowNodeBase(String id) {
		this.id = id;
	}

	/** {@inheritDoc} */
	@Override
	public String getId() {
		return id;
	}

	/** Returns the chart (or subchart viewer) the node is drawn in. */
	public StateflowChart getParentChart() {
		return parentChart;
	}

	/** Sets the chart the node is drawn in. */
	/* package */ void setParentChart(StateflowChart parentChart) {
		this.parentChart = parentChart;
	}
}
