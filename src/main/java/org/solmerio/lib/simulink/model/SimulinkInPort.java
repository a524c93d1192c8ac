/*
 * Destination end of a SimulinkLine; obtainInPort on the block finds or creates it by index.
 */
package org.solmerio.lib.simulink.model;

/** An input port. */
public class SimulinkInPort extends SimulinkPortBase {

	/** Constructor. */
	public SimulinkInPort(SimulinkBlock block, String index) {
		super(block, index);
	}
}
