package org.solmerio.lib.simulink.model.stateflow;

/** A junction of a Stateflow chart. */
public class StateflowJunction extends StateflowNodeBase {

	/** Constructor. */
	public StateflowJunction(String id) {
		super(id);
	}
}
