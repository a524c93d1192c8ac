package org.solmerio.lib.simulink.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A block of a Simulink model. Subsystems have sub-blocks and the lines
 * between them.
 */
public class SimulinkBlock extends SimulinkElementBase {

	/** The parent block, or null for the model. */
	private SimulinkBlock parent;

	/** The sub-blocks. */
	private final List<SimulinkBlock> subBlocks = new ArrayList<>();

	/** The input ports. */
	private final List<SimulinkInPort> inPorts = new ArrayList<>();

	/** The output ports. */
	private final List<SimulinkOutPort> outPorts = new ArrayList<>();

	/** The lines within this block's system. */
	private final Set<SimulinkLine> containedLines = new LinkedHashSet<>();

	/** Adds a sub-block. */
	public void addSubBlock(SimulinkBlock block) {
		block.parent = this;
		subBlocks.add(block);
	}

	/** Returns the parent block, or null for the model. */
	public SimulinkBlock getParent() {
		return parent;
	}

	/** Returns the sub-blocks. */
	public List<SimulinkBlock> getSubBlocks() {
		return subBlocks;
	}

	/** Returns the sub-block of the name, or null. */
	public SimulinkBlock getSubBlock(String name) {
		for (SimulinkBlock block : subBlocks) {
			if (name.equals(block.getName())) {
				return block;
			}
		}
		return null;
	}

	/** Returns the block type (parameter "BlockType"). */
	public String getType() {
		return getParameter("BlockType");
	}

	/** Returns the input ports. */
	public List<SimulinkInPort> getInPorts() {
		return inPorts;
	}

	/** Returns the output ports. */
	public List<SimulinkOutPort> getOutPorts() {
		return outPorts;
	}

	/** Returns the lines within this block's system. */
	public Set<SimulinkLine> getContainedLines() {
		return containedLines;
	}

	/** Returns the input port of the index, creating it if missing. */
	public SimulinkInPort obtainInPort(String index) {
		for (SimulinkInPort port : inPorts) {
			if (port.getIndex().equals(index)) {
				return port;
			}
		}
		SimulinkInPort port = new SimulinkInPort(this, index);
		inPorts.add(port);
		return port;
	}

	/** Returns the output port of the index, creating it if missing. */
	public SimulinkOutPort obtainOutPort(String index) {
		for (SimulinkOutPort port : outPorts) {
			if (port.getIndex().equals(index)) {
				return port;
			}
		}
		SimulinkOutPort port = new SimulinkOutPort(this, index);
		outPorts.add(port);
		return port;
	}

	/**
	 * Returns the path of names from the model to this block, separated by "/"
	 * (a "/" in a name is doubled).
	 */
	@Override
	public String getId() {
		String name = String.valueOf(getName()).replace("/", "//");
		if (parent == null) {
			return name;
		}
		return parent.getId() + "/" + name;
	}
}
