package org.solmerio.lib.commons.logging;

/**
 * A logger that is handed to code which reports progress and problems to its
 * caller (e.g. the log of an analysis or a compile task).
 */
public interface ILogger {

	/** Logs a debug message. */
	void debug(Object message);

	/** Logs a debug message with the throwable. */
	void debug(Object message, Throwable throwable);

	/** Logs an info message. */
	void info(Object message);

	/** Logs an info message with the throwable. */
	void info(Object message, Throwable throwable);

	/** Logs a warning. */
	void warn(Object message);

	/** Logs a warning with the throwable. */
	void warn(Object message, Throwable throwable);

	/** Logs an error. */
	void error(Object message);

	/** Logs an error with the throwable. */
	void error(Object message, Throwable throwable);
}
