package org.solmerio.lib.simulink.model;

import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;

/** A Simulink model: the root block, with the Stateflow machine of its charts (if any). */
public class SimulinkModel extends SimulinkBlock {

	/** The Stateflow machine, or null. */
	private StateflowMachine stateflowMachine;

	/** Returns the Stateflow machine, or null if the model has no charts. */
	public StateflowMachine getStateflowMachine() {
		return stateflowMachine;
	}

	/** Sets the Stateflow machine. */
	public void setStateflowMachine(StateflowMachine stateflowMachine) {
		this.stateflowMachine = stateflowMachine;
	}
}
