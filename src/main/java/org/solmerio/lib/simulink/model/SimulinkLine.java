package org.solmerio.lib.simulink.model;

/** A line (signal) from an output port to an input port; either end may be open. */
public class SimulinkLine extends SimulinkElementBase {

	/** The source port, or null. */
	private final SimulinkOutPort srcPort;

	/** The destination port, or null. */
	private final SimulinkInPort dstPort;

	/** The block whose system contains the line. */
	private final SimulinkBlock container;

	/** Constructor; registers the line at its ports and its container. */
	public SimulinkLine(SimulinkOutPort srcPort, SimulinkInPort dstPort, SimulinkBlock container) {
		this.srcPort = srcPort;
		this.dstPort = dstPort;
		this.container = container;
		if (srcPort != null) {
			srcPort.getLines().add(this);
		}
		if (dstPort != null) {
			dstPort.getLines().add(this);
		}
		container.getContainedLines().add(this);
	}

	/** Returns the source port, or null if the line has no source. */
	public SimulinkOutPort getSrcPort() {
		return srcPort;
	}

	/** Returns the destination port, or null if the line has no destination. */
	public SimulinkInPort getDstPort() {
		return dstPort;
	}

	/** Returns the block whose system contains the line. */
	public SimulinkBlock getContainer() {
		return container;
	}

	/** Returns "source block id:port->destination block id:port" ("?" for an open end). */
	@Override
	public String getId() {
		return describe(srcPort) + "->" + describe(dstPort);
	}

	/** Describes a line end. */
	private static String describe(SimulinkPortBase port) {
		if (port == null) {
			return "?";
		}
		return port.getBlock().getId() + ":" + port.getIndex();
	}
}
