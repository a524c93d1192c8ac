package org.solmerio.engine.index.run;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.core.logging.LoggingEventTransport;

/**
 * Logger that records all messages logged through it (e.g. during a service call
 * or a job), so they can be stored in a detailed log afterwards.
 */
public class RecordingLogger implements ISolmeRioLogger {

	/** The name recorded as origin of the messages. */
	private final String name;

	/** The recorded messages. */
	private final List<LoggingEventTransport> messages = new ArrayList<>();

	/** Constructor for a logger whose messages have no particular origin. */
	public RecordingLogger() {
		this("");
	}

	/** Constructor. */
	public RecordingLogger(String name) {
		this.name = name;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void log(ELogLevel level, Object message, Throwable throwable) {
		messages.add(new LoggingEventTransport(name, String.valueOf(message), throwable, level,
				System.currentTimeMillis()));
	}

	/** {@inheritDoc} */
	@Override
	public void log(ELogLevel level, Object message) {
		log(level, message, null);
	}

	/** Returns the number of recorded messages of the given level. */
	public synchronized int getMessageCount(ELogLevel level) {
		int count = 0;
		for (LoggingEventTransport message : messages) {
			if (message.getLevel() == level) {
				count++;
			}
		}
		return count;
	}

	/** Returns the recorded messages. */
	public synchronized List<LoggingEventTransport> getMessages() {
		return new ArrayList<>(messages);
	}
}
