package org.solmerio.lib.commons.assessment;

/** A range of lines (1-based, inclusive) with its rating. */
public class RatingPartition {

	/** The first line. */
	private final int startLine;

	/** The last line. */
	private final int endLine;

	/** The rating. */
	private final ETrafficLightColor rating;

	/** Constructor. */
	public RatingPartition(int startLine, int endLine, ETrafficLightColor rating) {
		this.startLine = startLine;
		this.endLine = endLine;
		this.rating = rating;
	}

	/** Returns the first line. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the last line. */
	public int getEndLine() {
		return endLine;
	}

	/** Returns the rating. */
	public ETrafficLightColor getRating() {
		return rating;
	}
}
