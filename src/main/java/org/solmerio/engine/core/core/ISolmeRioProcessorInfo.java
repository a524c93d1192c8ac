package org.solmerio.engine.core.core;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/** Information on the environment a processor runs in. */
public interface ISolmeRioProcessorInfo {

	/** Returns the logger of the processor. */
	ISolmeRioLogger getLogger();

	/** Returns the profiling monitor of the processor. */
	IProfilingMonitor getProfilingMonitor();

	/**
	 * Returns a new path for a temporary file or directory (not created) with
	 * the prefix and suffix, in the temporary directory of the processor.
	 * 
	 * @throws SolmeRioException
	 *             if the path can not be determined.
	 */
	CanonicalFile getTempFile(String prefix, String suffix) throws SolmeRioException;

	/**
	 * Registers a hook that is run when the processor's run ends.
	 * 
	 * @param onlyOnFailure
	 *            whether the hook only runs if the run failed.
	 */
	void registerShutdownHook(Runnable hook, boolean onlyOnFailure);
}
