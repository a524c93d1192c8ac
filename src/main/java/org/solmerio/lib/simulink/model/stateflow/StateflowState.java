package org.solmerio.lib.simulink.model.stateflow;

/**
 * A state of a Stateflow chart. A subcharted state shows its sub-states in a
 * viewer of its own.
 */
public class StateflowState extends StateflowNodeBase {

	/** The viewer of a subcharted state, else null. */
	private StateflowChart subViewer;

	/** Constructor. */
	public StateflowState(String id) {
		super(id);
	}

	/** Returns whether the state is a subchart. */
	public boolean isSubChart() {
		return subViewer != null;
	}

	/** Returns the viewer with the sub-states of a subcharted state, else null. */
	public StateflowChart getSubViewer() {
		return subViewer;
	}

	/** Makes the state a subchart whose nodes are in the viewer. */
	public void setSubViewer(StateflowChart subViewer) {
		this.subViewer = subViewer;
	}
}
