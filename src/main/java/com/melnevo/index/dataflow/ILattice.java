package com.melnevo.index.dataflow;

/** A join semi-lattice of the values a dataflow analysis computes. */
public interface ILattice<ValueT> {

	/** Returns the least element, the value before any information is known. */
	ValueT getBottom();

	/** Returns the least upper bound (join) of the given values. */
	ValueT leastUpperBound(ValueT first, ValueT second);

	/** Returns the type of the values. */
	@SuppressWarnings("unchecked")
	default Class<ValueT> getValueType() {
		return (Class<ValueT>) getBottom().getClass();
	}
}
