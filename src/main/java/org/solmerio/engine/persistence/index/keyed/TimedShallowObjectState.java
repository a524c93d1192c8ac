package org.solmerio.engine.persistence.index.keyed;

import java.util.TreeMap;
import java.util.Map.Entry;

/**
 * The history of one keyed object as the values of some of its attributes by
 * time. It is frozen at a time to read the values it had then.
 */
public class TimedShallowObjectState {

	/** The id of the object. */
	private final String id;

	/** The attribute values by time of the version. */
	private final TreeMap<Long, String[]> versions = new TreeMap<>();

	/** The values at the time frozen at, <code>null</code> if the object did not exist then. */
	private String[] frozenValues;

	/** Constructor. */
	public TimedShallowObjectState(String id) {
		this.id = id;
	}

	/** Returns the id of the object. */
	public String getId() {
		return id;
	}

	/** Adds the attribute values of the version at the timestamp. */
	public void addVersion(long timestamp, String[] values) {
		versions.put(timestamp, values);
	}

	/** Freezes the object at the timestamp: the newest version at or before it is read. */
	public void freezeAt(long timestamp) {
		Entry<Long, String[]> version = versions.floorEntry(timestamp);
		if (version == null) {
			frozenValues = null;
		} else {
			frozenValues = version.getValue();
		}
	}

	/** Returns whether the object existed at the time frozen at. */
	public boolean hasNonNullFrozenValue() {
		return frozenValues != null;
	}

	/** Returns the value of the attribute of the index at the time frozen at. */
	public String getFrozenValue(int index) {
		if (frozenValues == null) {
			return null;
		}
		return frozenValues[index];
	}
}
