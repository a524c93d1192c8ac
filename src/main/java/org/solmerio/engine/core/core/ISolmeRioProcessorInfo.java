package org.solmerio.engine.core.core;

import org.solmerio.engine.core.logging.ISolmeRioLogger;

/** Information on the environment a processor runs in. */
public interface ISolmeRioProcessorInfo {

	/** Returns the logger of the processor. */
	ISolmeRioLogger getLogger();

	/** Returns the profiling monitor of the processor. */
	IProfilingMonitor getProfilingMonitor();

	/**
	 * Registers a hook that is run when the processor's run ends.
	 * 
	 * @param onlyOnFailure
	 *            whether the hook only runs if the run failed.
	 */
	void registerShutdownHook(Runnable hook, boolean onlyOnFailure);
}
