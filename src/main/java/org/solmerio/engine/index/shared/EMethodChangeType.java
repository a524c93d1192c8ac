package org.solmerio.engine.index.shared;

/**
 * The different ways a method can be changed in a revision with respect to its previous revision.
 */
public enum EMethodChangeType {

	/** The method is unchanged since the previous revision. */
	UNCHANGED,

	/**
	 * The method is unchanged since the previous revision, but its branch structure (merge or origin) has changed.
	 */
	BRANCHED_UNCHANGED,

	/**
	 * The method has been newly added in the corresponding revision compared to the previous revision. Note that if the
	 * method already existed in an upstream or downstream branch, the method should have the change type
	 * {@code EMethodChangeType.BRANCH_ORIGIN}. If the method already existed, but was added via a branch merge, the
	 * change type should be {@code EMethodChangeType.BRANCHED_MODIFIED}.
	 */
	ADDED,

	/** The method has been changed since the previous revision. */
	MODIFIED,

	/**
	 * The method is unchanged since the previous revision, but it was added via a branch merge or a cherry-pick.
	 */
	BRANCHED_MODIFIED,

	/**
	 * Indicates that the current method existed in an upstream or downstream branch. However, it also has been branched
	 * off into this branch (though otherwise unchanged to the upstream or downstream branch).
	 */
	BRANCH_ORIGIN,

	/**
	 * Indicates that the method has various test coverage associated to it
	 */
	TESTED
}
