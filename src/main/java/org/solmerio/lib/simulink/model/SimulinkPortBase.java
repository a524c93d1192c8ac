package org.solmerio.lib.simulink.model;

import java.util.LinkedHashSet;
import java.util.Set;

/** A port of a block, with the lines connected to it. */
public abstract class SimulinkPortBase {

	/** The block. */
	private final SimulinkBlock block;

	/** The index (e.g. "1", or "enable", "trigger" for special ports). */
	private final String index;

	/** The connected lines. */
	private final Set<SimulinkLine> lines = new LinkedHashSet<>();

	/** Constructor. */
	protected SimulinkPortBase(SimulinkBlock block, String index) {
		this.block = block;
		this.index = index;
	}

	/** Returns the block. */
	public SimulinkBlock getBlock() {
		return block;
	}

	/** Returns the index. */
	public String getIndex() {
		return index;
	}

	/** Returns the connected lines (empty if the port is unconnected). */
	public Set<SimulinkLine> getLines() {
		return lines;
	}
}
