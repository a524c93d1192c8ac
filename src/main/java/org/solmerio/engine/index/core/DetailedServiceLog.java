package org.solmerio.engine.index.core;

import java.util.Collection;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Represents a log for a service.
 */
public class DetailedServiceLog extends DetailedLogEntryBase {

	/*
	 * ATTENTION: Do not change this class or LoggingEventTransport! This would
	 * destroy the serialized state of this class and prevent restoring the
	 * object later.
	 */

	/** Version number used by serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * Create new object.
	 * 
	 * @param loggingEvents
	 *            logging event collection.
	 */
	public DetailedServiceLog(long timestamp,
			Collection<LoggingEventTransport> loggingEvents) {
		// The base class copies the events, so the caller may reuse its collection afterwards.
		super(timestamp, loggingEvents);
	}

	/** Return logging event collection. */
	public UnmodifiableList<LoggingEventTransport> getLoggingEvents() {
		// Callers get a read-only list, so they cannot alter the events stored in this log.
		return CollectionUtils.asUnmodifiable(loggingEvents);
	}
}
