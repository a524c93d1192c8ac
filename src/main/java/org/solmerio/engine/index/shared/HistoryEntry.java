package org.solmerio.engine.index.shared;

import java.io.Serializable;

/** A value as it was stored at a point in time. */
public class HistoryEntry<T extends Serializable> implements Serializable {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The time the value was stored. */
	private final long timestamp;

	/** The value. */
	private final T value;

	/** Constructor. */
	public HistoryEntry(long timestamp, T value) {
		this.timestamp = timestamp;
		this.value = value;
	}

	/** Returns the time the value was stored. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the value. */
	public T getValue() {
		return value;
	}
}
