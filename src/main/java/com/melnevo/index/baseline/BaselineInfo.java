package com.melnevo.index.baseline;

import java.io.Serializable;

/** A named point in time of a project that findings are compared to (see {@link BaseliningUtils}). */
public class BaselineInfo implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the baseline. */
	private final String name;

	/** The timestamp of the baseline. */
	private final long timestamp;

	/** Constructor. */
	public BaselineInfo(String name, long timestamp) {
		this.name = name;
		this.timestamp = timestamp;
	}

	/** Returns the name of the baseline. */
	public String getName() {
		return name;
	}

	/** Returns the timestamp of the baseline. */
	public long getTimestamp() {
		return timestamp;
	}
}
