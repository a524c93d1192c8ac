/*
 * Serves the critical event log as a downloadable plain-text file by filling in the hooks of a
 * structured log download base. getLogIndex wraps the global critical event index, opened with a
 * null argument, in a filtered wrapper that carries the requested minimum log level and project.
 * The two writer methods render a short entry as one run of fields and a detailed entry as its
 * logging events.
 */
package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.Date;
import java.util.function.Predicate;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.index.DetailedServiceLog;
import org.solmerio.engine.service.index.ShortCriticalEventLog;
import org.solmerio.engine.service.timestamped.FilteredLogIndexWrapperBase;
import org.solmerio.lib.commons.predicate.PredicateUtils;

/**
 * This service allows downloading the critical event log as a file.
 * 
 */
@ASolmeRioService(id = "event-log", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows downloading the critical event service log as a file.")
public class CriticalEventLogDownloadService
		extends
		StructuredLogDownloadServiceBase<ShortCriticalEventLog, DetailedServiceLog> {

	/** {@inheritDoc} */
	@Override
	protected FilteredLogIndexWrapperBase<ShortCriticalEventLog, DetailedServiceLog> getLogIndex(
			ELogLevel minLogLevel,
			String project) throws StorageException {
		return new FilteredLogIndexWrapperBase<ShortCriticalEventLog, DetailedServiceLog>(
				openGlobalIndex(CriticalEventLogIndex.class, null), minLogLevel,
				project) {

			// This predicate accepts every entry, so this subclass adds no content filter of its
			// own.
			@Override
			public Predicate<ShortCriticalEventLog> getFilterPredicate() {
				return PredicateUtils.createAlwaysTruePredicate();
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	protected void writeShortEntry(ShortCriticalEventLog entry,
			PrintWriter writer) {
		// All fields go on one line separated by spaces, with no newline at the end; for example,
		// an error count of 3 prints "3 errors ".
		writer.print(entry.getEventMessage() + ": ");
		writer.print(DATE_FORMAT.format(new Date(entry.getTimestamp())) + " ");
		writer.print(entry.getTarget() + " ");
		writer.print(entry.getHttpMethod() + " ");
		writer.print(entry.getParameters() + " ");
		writer.print(entry.getErrorCount() + " errors ");
		writer.print(entry.getWarningCount() + " warnings ");
	}

	/** {@inheritDoc} */
	@Override
	protected void writeDetailedEntry(DetailedServiceLog entry,
			PrintWriter writer) {
		// Each logging event gets its own line; an entry with no events prints nothing.
		for (LoggingEventTransport event : entry.getLoggingEvents()) {
			writer.print("  " + event.getLevel() + " ");
			// Both the level and the message carry a two-space prefix, so a level and its message
			// are separated by three spaces.
			writer.print("  " + event.getMessage());
			writer.println();
		}
	}
}
