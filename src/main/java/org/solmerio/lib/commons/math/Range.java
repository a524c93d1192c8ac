package org.solmerio.lib.commons.math;

import org.solmerio.lib.commons.region.SimpleRegion;

/** A range of whole numbers, both bounds inclusive. */
public class Range extends SimpleRegion {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public Range(int lower, int upper) {
		super(lower, upper);
	}
}
