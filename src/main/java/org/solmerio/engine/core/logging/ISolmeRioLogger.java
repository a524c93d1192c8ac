package org.solmerio.engine.core.logging;

import org.solmerio.lib.commons.logging.ILogger;

/** Logger of processors, with logging at a given level. */
public interface ISolmeRioLogger extends ILogger {

	/** Logs the message at the given level. */
	void log(ELogLevel level, Object message);

	/** Logs the message and throwable at the given level. */
	void log(ELogLevel level, Object message, Throwable throwable);
}
