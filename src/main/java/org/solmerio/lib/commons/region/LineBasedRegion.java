package org.solmerio.lib.commons.region;

/** A region of lines (1-based, both inclusive). */
public class LineBasedRegion extends SimpleRegion {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public LineBasedRegion(int startLine, int endLine) {
		super(startLine, endLine);
	}
}
