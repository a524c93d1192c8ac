/*
 * Source end of a SimulinkLine; obtainOutPort on the block finds or creates it by index.
 */
package org.solmerio.lib.simulink.model;

/** An output port. */
public class SimulinkOutPort extends SimulinkPortBase {

	/** Constructor. */
	public SimulinkOutPort(SimulinkBlock block, String index) {
		super(block, index);
	}
}
