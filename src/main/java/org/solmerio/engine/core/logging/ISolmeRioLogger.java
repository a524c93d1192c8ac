package org.solmerio.engine.core.logging;

import org.solmerio.lib.commons.logging.ILogger;

/** Logger of processors, with logging at a given level. */
public interface ISolmeRioLogger extends ILogger {

	/** Logs the message at the given level. */
	void log(ELogLevel level, Object message);

	/** Logs the message and throwable at the given level. */
	void log(ELogLevel level, Object message, Throwable throwable);

	/** Logs the message at level DEBUG. */
	@Override
	default void debug(Object message) {
		log(ELogLevel.DEBUG, message);
	}

	/** Logs the message and throwable at level DEBUG. */
	@Override
	default void debug(Object message, Throwable throwable) {
		log(ELogLevel.DEBUG, message, throwable);
	}

	/** Logs the message at level INFO. */
	@Override
	default void info(Object message) {
		log(ELogLevel.INFO, message);
	}

	/** Logs the message and throwable at level INFO. */
	@Override
	default void info(Object message, Throwable throwable) {
		log(ELogLevel.INFO, message, throwable);
	}

	/** Logs the message at level WARN. */
	@Override
	default void warn(Object message) {
		log(ELogLevel.WARN, message);
	}

	/** Logs the message and throwable at level WARN. */
	@Override
	default void warn(Object message, Throwable throwable) {
		log(ELogLevel.WARN, message, throwable);
	}

	/** Logs the message at level ERROR. */
	@Override
	default void error(Object message) {
		log(ELogLevel.ERROR, message);
	}

	/** Logs the message and throwable at level ERROR. */
	@Override
	default void error(Object message, Throwable throwable) {
		log(ELogLevel.ERROR, message, throwable);
	}
}
