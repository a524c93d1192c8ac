package org.solmerio.engine.core.logging;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/** A logged event as it is stored in the logs and sent to clients. */
public class LoggingEventTransport implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Name of the processor (or component) that logged the event. */
	private final String processorName;

	/** The message, with the stack trace of the throwable if there was one. */
	private final String message;

	/** The level. */
	private final ELogLevel level;

	/** Time of the event in milliseconds. */
	private final long timestamp;

	/** Constructor. */
	public LoggingEventTransport(String processorName, String message, ELogLevel level, long timestamp) {
		this.processorName = processorName;
		this.message = message;
		this.level = level;
		this.timestamp = timestamp;
	}

	/** Constructor for an event with a throwable, whose stack trace is added to the message. */
	public LoggingEventTransport(String processorName, String message, Throwable throwable, ELogLevel level,
			long timestamp) {
		this(processorName, appendStackTrace(message, throwable), level, timestamp);
	}

	/** Returns the message followed by the stack trace of the throwable (if any). */
	private static String appendStackTrace(String message, Throwable throwable) {
		if (throwable == null) {
			return message;
		}
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return message + System.lineSeparator() + writer;
	}

	/** Returns the name of the processor. */
	public String getProcessorName() {
		return processorName;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the level. */
	public ELogLevel getLevel() {
		return level;
	}

	/** Returns the time of the event. */
	public long getTimestamp() {
		return timestamp;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return level + " " + processorName + ": " + message;
	}
}
