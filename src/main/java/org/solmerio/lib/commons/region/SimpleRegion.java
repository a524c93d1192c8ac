package org.solmerio.lib.commons.region;

import java.io.Serializable;

/** A region given by a start and an end (both inclusive). */
public class SimpleRegion implements Serializable, Comparable<SimpleRegion> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The start (inclusive). */
	private final int start;

	/** The end (inclusive). */
	private final int end;

	/** Constructor. */
	public SimpleRegion(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/** Returns the start (inclusive). */
	public int getStart() {
		return start;
	}

	/** Returns the end (inclusive). */
	public int getEnd() {
		return end;
	}

	/** Returns the length of the region; start and end are both inclusive. */
	public int getLength() {
		return end - start + 1;
	}

	/** Returns whether the position lies in the region. */
	public boolean containsPosition(int position) {
		return start <= position && position <= end;
	}

	/** Returns whether the regions share at least one position. */
	public boolean overlaps(SimpleRegion other) {
		return start <= other.end && other.start <= end;
	}

	/** Orders by start, then by end. */
	@Override
	public int compareTo(SimpleRegion other) {
		if (start != other.start) {
			return Integer.compare(start, other.start);
		}
		return Integer.compare(end, other.end);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		SimpleRegion other = (SimpleRegion) obj;
		return start == other.start && end == other.end;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return 31 * start + end;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "[" + start + "-" + end + "]";
	}
}
