package com.melnevo.index.configuration.tools;

/**
 * The Simulink Model Advisor checks whose results are imported. Each is identified by the heading the Model Advisor
 * report shows for it; its name is the findings group of its results.
 */
public enum EModelAdvisorCheck {

	/** Unconnected lines and ports. */
	UNCONNECTED_OBJECTS("Identify unconnected lines, input ports, and output ports", "Unconnected objects"),

	/** Model diagnostic settings. */
	MODEL_DIAGNOSTICS("Check model diagnostic parameters", "Model diagnostics"),

	/** Range definitions of root outports. */
	ROOT_OUTPORT_RANGES("Check for root outports with missing range definitions", "Missing range definitions"),

	/** Blocks that should not be used in production code. */
	BLOCKS_NOT_RECOMMENDED("Check for blocks not recommended for C/C++ production code deployment",
			"Blocks not recommended for production code"),

	/** Data store memory usage. */
	DATA_STORE_MEMORY("Check Data Store Memory blocks for multitasking, strong typing, and shadowing issues",
			"Data store memory issues");

	/** The heading of the check in the report. */
	private final String heading;

	/** The readable name of the check. */
	private final String name;

	/** Constructor. */
	EModelAdvisorCheck(String heading, String name) {
		this.heading = heading;
		this.name = name;
	}

	/** Returns the readable name of the check. */
	public String getName() {
		return name;
	}

	/** Returns the check with the given heading, or null if the check is not supported. */
	public static EModelAdvisorCheck getCheck(String heading) {
		for (EModelAdvisorCheck check : values()) {
			if (check.heading.equals(heading)) {
				return check;
			}
		}
		return null;
	}
}
