package org.solmerio.engine.core.logging.testutils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.core.logging.LoggingEventTransport;

/** Logger that records the logged events in memory, so callers can inspect them. */
public class LoggerMock implements ISolmeRioLogger {

	/** The recorded events. */
	private final List<LoggingEventTransport> events = new ArrayList<>();

	/** Returns the recorded events. */
	public List<LoggingEventTransport> getEvents() {
		return events;
	}

	/** {@inheritDoc} */
	@Override
	public void log(ELogLevel level, Object message) {
		log(level, message, null);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void log(ELogLevel level, Object message, Throwable throwable) {
		events.add(new LoggingEventTransport("mock", String.valueOf(message), throwable, level,
				System.currentTimeMillis()));
	}
}
