package org.solmerio.engine.service.shared.data;

/** The status of a task. */
public enum ETaskStatus {

	/** The task is to be done. */
	OPEN,

	/** The task was done and awaits verification. */
	RESOLVED,

	/** The task was done and verified. */
	VERIFIED,

	/** The task was dropped. */
	DISCARDED
}
