package org.solmerio.lib.simulink.ui;

import org.solmerio.lib.simulink.model.SimulinkLine;

/** Identifies lines in the UI. */
public class SimulinkLineUIData {

	/**
	 * Returns an id for the line made of its ends ("source block id:port->
	 * destination block id:port"), as lines have no id of their own.
	 */
	public static String obtainArtificialId(SimulinkLine line) {
		return line.getId();
	}
}
