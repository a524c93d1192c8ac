package org.solmerio.engine.index.core.trigger;

/** What the scheduler does after a job of a trigger completed. */
public enum EPostTriggerSchedulerAction {

	/** Nothing special. */
	NONE,

	/** Pending jobs for future commits are discarded. */
	DISCARD_PENDING_FUTURE_JOBS,

	/** The project is analysed anew. */
	REANALYZE_PROJECT,

	/** The project is deleted. */
	DELETE_PROJECT
}
