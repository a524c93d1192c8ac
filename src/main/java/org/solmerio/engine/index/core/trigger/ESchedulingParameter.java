package org.solmerio.engine.index.core.trigger;

/** Parameters of a block trigger that control its scheduling. */
public enum ESchedulingParameter {

	/** The concurrency ({@link ETriggerConcurrency}) of the trigger. */
	CONCURRENCY,

	/** Whether the deltas of several jobs may be merged into one job. */
	MERGE_INPUT_DELTAS,

	/** The maximal number of keys in one input delta. */
	MAX_DELTA_SIZE,

	/** For periodic triggers, the period in seconds. */
	PERIOD_SECONDS,

	/** Whether the trigger is ignored for rollbacks. */
	IGNORE_FOR_ROLLBACK,

	/** Whether jobs of the trigger run with low priority. */
	LOW_PRIO,

	/** Whether the trigger is scheduled again when it failed. */
	RESCHEDULE_ON_ERROR,

	/** Whether a periodic trigger is scheduled again right away while it produces output. */
	RUN_TO_EXHAUSTION,

	/** The number of periods during which a periodic trigger runs at every period after startup. */
	WARM_UP_ITERATIONS
}
