package com.melnevo.index.code_change;

import java.io.Serializable;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** A region of a file (given by offsets) with the timestamp of its last change. */
public class ChangeRegion extends OffsetBasedRegion implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The timestamp of the last change of the region. */
	private long lastChangeTimestamp;

	/** Constructor. */
	public ChangeRegion(int start, int end, long lastChangeTimestamp) {
		super(start, end);
		this.lastChangeTimestamp = lastChangeTimestamp;
	}

	/** Returns the timestamp of the last change. */
	public long getLastChangeTimestamp() {
		return lastChangeTimestamp;
	}

	/** Sets the timestamp of the last change. */
	public void setLastChangeTimestamp(long lastChangeTimestamp) {
		this.lastChangeTimestamp = lastChangeTimestamp;
	}
}
