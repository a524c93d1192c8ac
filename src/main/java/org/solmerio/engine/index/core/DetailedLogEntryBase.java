package org.solmerio.engine.index.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.core.logging.LoggingEventTransport;

/**
 * Base class for log entries. Note that the objects stored in this class must
 * guarantee that they can be stored and/or deserialized at any point in time
 * from now on! This includes, that classes referenced in the class loggingEvent
 * cannot be changed!
 */
public abstract class DetailedLogEntryBase implements Serializable {

	/** Version number used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The logging events of this log entry. */
	protected final List<LoggingEventTransport> loggingEvents = new ArrayList<LoggingEventTransport>();

	/** Contains the date and time when the event was created. */
	private long timestamp;

	/** Create new object. */
	public DetailedLogEntryBase(long timestamp,
			Collection<LoggingEventTransport> loggingEvents) {
		this.timestamp = timestamp;
		// The events are copied into this entry's own list, so later changes to the caller's
		// collection are not seen. A null collection throws here.
		this.loggingEvents.addAll(loggingEvents);
	}

	/** Return time stamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** @see #timestamp */
	public void setTimestamp(long timestamp) {
		// Only the timestamp can change after construction; the event list is final and is never
		// replaced.
		this.timestamp = timestamp;
	}

}
