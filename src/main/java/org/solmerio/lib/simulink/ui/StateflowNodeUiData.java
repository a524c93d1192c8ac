package org.solmerio.lib.simulink.ui;

/** Identifies Stateflow nodes in the UI. */
public class StateflowNodeUiData {

	/** Returns the node's own id from a Stateflow id that may be qualified ("chart:id"). */
	public static String extractId(String stateflowId) {
		return stateflowId.substring(stateflowId.lastIndexOf(':') + 1);
	}
}
