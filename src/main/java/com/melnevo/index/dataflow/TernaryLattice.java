package com.melnevo.index.dataflow;

/**
 * A lattice of three values in a chain: bottom &lt; middle &lt; top (e.g. unknown &lt; dead &lt; live). The least
 * upper bound of two values is the greater one.
 */
public class TernaryLattice<ValueT> implements ILattice<ValueT> {

	/** The bottom value. */
	private final ValueT bottom;

	/** The middle value. */
	private final ValueT middle;

	/** The top value. */
	private final ValueT top;

	/** Constructor. */
	public TernaryLattice(ValueT bottom, ValueT middle, ValueT top) {
		this.bottom = bottom;
		this.middle = middle;
		this.top = top;
	}

	/** {@inheritDoc} */
	@Override
	public ValueT getBottom() {
		return bottom;
	}

	/** {@inheritDoc} */
	@Override
	public ValueT leastUpperBound(ValueT value1, ValueT value2) {
		if (value1 == top || value2 == top) {
			return top;
		}
		if (value1 == middle || value2 == middle) {
			return middle;
		}
		return bottom;
	}
}
