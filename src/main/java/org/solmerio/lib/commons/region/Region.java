package org.solmerio.lib.commons.region;

/** A region of positions (both inclusive), e.g. of lines or list indexes. */
public class Region extends SimpleRegion {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public Region(int start, int end) {
		super(start, end);
	}
}
