package org.solmerio.engine.core.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/** {@link ISolmeRioLogger} that hands all messages on to a log4j logger. */
public class Log4jLoggerBridge implements ISolmeRioLogger {

	/** The log4j logger. */
	private final Logger logger;

	/** Constructor. */
	public Log4jLoggerBridge(Logger logger) {
		this.logger = logger;
	}

	/** Returns the message as it is handed on; subclasses may decorate it. */
	protected Object decorate(Object message) {
		return message;
	}

	/** {@inheritDoc} */
	@Override
	public void log(ELogLevel level, Object message) {
		log(level, message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void log(ELogLevel level, Object message, Throwable throwable) {
		if (level != ELogLevel.OFF) {
			logger.log(Level.toLevel(level.name()), decorate(message), throwable);
		}
	}
}
