package org.solmerio.engine.index.repository.committree;

/** The states of a node of the commit tree during the analysis. */
public enum ECommitTreeNodeState {

	/** The node was not processed yet. */
	UNPROCESSED,

	/** The node was scheduled for analysis. */
	SCHEDULED,

	/** The node was analysed. */
	PROCESSED,

	/** The node has no changes relevant for the analysis. */
	EMPTY,

	/** The node was skipped. */
	SKIPPED
}
