package org.solmerio.engine.index.core.trigger;

/** How jobs of a trigger may run beside other jobs of the same project. */
public enum ETriggerConcurrency {

	/** Jobs may run in parallel to any other job. */
	PARALLEL,

	/** Jobs may not run in parallel to other jobs writing the same stores. */
	OUTPUT_ISOLATED,

	/** Jobs may not run in parallel to a rollback. */
	ROLLBACK_ISOLATED,

	/** Jobs run alone in the project and before all other jobs. */
	PRIORITY_FULLY_ISOLATED
}
