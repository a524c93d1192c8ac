package org.solmerio.engine.core.driver.instance;

/** States of a processor instance in a run. */
public enum EInstanceState {

	/** Not yet run. */
	NOT_RUN,

	/** Running. */
	RUNNING,

	/** Finished without error. */
	FINISHED,

	/** Failed with an error. */
	FAILED
}
