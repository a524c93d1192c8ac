package com.melnevo.index.dataflow;

/** The direction in which a dataflow analysis propagates its states through the control flow graph. */
public enum EDirection {

	/** From the entry to the exit, along the control flow. */
	FORWARD,

	/** From the exit to the entry, against the control flow. */
	BACKWARD
}
