package com.melnevo.service.search.result;

/**
 * Character range of one match: its start offset in the indexed field text and its length.
 */
public class SearchHitLocation {
	private final int offset;
	private final int length;

	/** Constructor. */
	public SearchHitLocation(int offset, int length) {
		this.length = length;
		this.offset = offset;
	}

	/**
	 * Returns the offset of the hit location.
	 */
	public int getOffset() {
		return offset;
	}

	/** Returns the length of the hit. */
	public int getLength() {
		return length;
	}
}
