package org.solmerio.lib.commons.region;

/** A region of character offsets (0-based, both inclusive). */
public class OffsetBasedRegion extends SimpleRegion {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public OffsetBasedRegion(int startOffset, int endOffset) {
		super(startOffset, endOffset);
	}
}
