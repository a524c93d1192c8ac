package org.solmerio.engine.index.shared;

/** Commands to the scheduler. */
public enum ESchedulerCommand {

	/** Reload the projects and their triggers. */
	RELOAD
}
