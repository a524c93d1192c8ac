package org.solmerio.engine.index.shared;

import java.io.Serializable;

/** Base class for objects that carry a timestamp. */
public abstract class TimestampedObjectBase implements Serializable, Comparable<TimestampedObjectBase> {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The timestamp. */
	private final long timestamp;

	/** Constructor. */
	protected TimestampedObjectBase(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Orders by timestamp. */
	@Override
	public int compareTo(TimestampedObjectBase other) {
		return Long.compare(timestamp, other.timestamp);
	}
}
