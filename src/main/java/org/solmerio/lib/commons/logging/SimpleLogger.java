package org.solmerio.lib.commons.logging;

import java.io.PrintStream;

/**
 * Logger that writes info and debug messages to standard output and warnings
 * and errors to standard error.
 */
public class SimpleLogger implements ILogger {

	/** Writes the message and the throwable (if any) to the stream. */
	private static void log(PrintStream stream, String level, Object message, Throwable throwable) {
		stream.println(level + " " + message);
		if (throwable != null) {
			throwable.printStackTrace(stream);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void debug(Object message) {
		debug(message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void debug(Object message, Throwable throwable) {
		log(System.out, "DEBUG", message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void info(Object message) {
		info(message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void info(Object message, Throwable throwable) {
		log(System.out, "INFO", message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void warn(Object message) {
		warn(message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void warn(Object message, Throwable throwable) {
		log(System.err, "WARN", message, throwable);
	}

	/** {@inheritDoc} */
	@Override
	public void error(Object message) {
		log(System.err, "ERROR", message, null);
	}

	/** {@inheritDoc} */
	@Override
	public void error(Object message, Throwable throwable) {
		log(System.err, "ERROR", message, throwable);
	}
}
