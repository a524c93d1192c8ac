package org.solmerio.lib.commons.region;

/**
 * A region whose start and end are each only known to lie within a range of
 * positions.
 */
public class FuzzyRegion {

	/** The range of possible starts. */
	private final Region startIndexRegion;

	/** The range of possible ends. */
	private final Region endIndexRegion;

	/** Constructor. */
	public FuzzyRegion(int minStart, int maxStart, int minEnd, int maxEnd) {
		this.startIndexRegion = new Region(minStart, maxStart);
		this.endIndexRegion = new Region(minEnd, maxEnd);
	}

	/** Returns the range of possible starts. */
	public Region getStartIndexRegion() {
		return startIndexRegion;
	}

	/** Returns the range of possible ends. */
	public Region getEndIndexRegion() {
		return endIndexRegion;
	}
}
