package com.melnevo.index.dataflow;

/**
 * Lattice of what is known about the nullness of a variable on a path. Unknown is the least element; combining two
 * different facts (null and non-null) shows that the path is infeasible.
 */
public class PathFeasibilityLattice implements ILattice<PathFeasibilityLattice.EFeasibility> {

	/** The instance. */
	public static final PathFeasibilityLattice INSTANCE = new PathFeasibilityLattice();

	/** Constructor. */
	private PathFeasibilityLattice() {
		// singleton
	}

	/** {@inheritDoc} */
	@Override
	public EFeasibility getBottom() {
		return EFeasibility.UNKNOWN;
	}

	/** {@inheritDoc} */
	@Override
	public EFeasibility leastUpperBound(EFeasibility first, EFeasibility second) {
		if (first == EFeasibility.UNKNOWN) {
			return second;
		}
		if (second == EFeasibility.UNKNOWN || first == second) {
			return first;
		}
		return EFeasibility.INFEASIBLE_VALUE;
	}

	/** What is known about the nullness of a variable. */
	public enum EFeasibility {

		/** Nothing is known. */
		UNKNOWN,

		/** The variable would have to be null and non-null at once: the path cannot be taken. */
		INFEASIBLE_VALUE,

		/** The variable is not null. */
		NON_NULL,

		/** The variable is null. */
		NULL
	}
}
