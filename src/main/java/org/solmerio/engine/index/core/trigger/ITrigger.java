package org.solmerio.engine.index.core.trigger;

import java.util.Set;

/**
 * A trigger: a unit of work that the scheduler runs as jobs for a project. Block triggers are
 * compiled from the trigger descriptions of a project ({@link TriggerCompiler}), privileged
 * triggers are Java classes ({@link PrivilegedTriggerBase}).
 */
public interface ITrigger {

	/** Returns the name of the trigger, which jobs refer to. */
	String getName();

	/** Returns whether the trigger runs periodically instead of on input deltas. */
	boolean isPeriodic();

	/** Returns whether a periodic trigger is scheduled again right away while it produces output. */
	boolean isRunToExhaustion();

	/** Returns whether the trigger reads external data (and so needs no input delta). */
	boolean isExternalDataTrigger();

	/** Returns whether the deltas of several jobs of this trigger may be merged into one job. */
	boolean isMergeInputDeltas();

	/** Returns whether jobs of this trigger are kept when the project is rolled back. */
	boolean preserveInCaseOfRollback();

	/** Returns whether the trigger is scheduled again when a job of it failed. */
	boolean isRescheduleOnError();

	/** Returns the concurrency of jobs of this trigger. */
	ETriggerConcurrency getConcurrency();

	/** Returns the index that orders jobs for the same commit (lower runs first). */
	int getExecutionOrderIndex();

	/** Returns what the scheduler does after a job of this trigger completed. */
	EPostTriggerSchedulerAction getPostTriggerSchedulerAction();

	/** Returns the expected cost of one job of this trigger. */
	ETriggerCost getExpectedCost();

	/**
	 * Returns the expected cost of one job of this trigger and of the jobs of all triggers that
	 * its output causes.
	 */
	int getExpectedOverallCost();

	/** Returns the names of the stores this trigger writes. */
	Set<String> getWriteStores();

	/** Returns the names of the stores this trigger and all triggers fed by its output write. */
	Set<String> getTransitiveWriteStores();
}
