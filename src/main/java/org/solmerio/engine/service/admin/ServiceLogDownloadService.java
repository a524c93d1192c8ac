/*
 * Gives the structured log download base its service-log source and text format. The index wrapper
 * comes from the short-log service for the requested minimum level and project. Short entries
 * print a timestamp, user, method, target, parameters and error and warning counts. Detailed
 * entries print each logged event on its own indented line.
 */
package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.Date;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.data.ShortServiceLog;
import org.solmerio.engine.service.timestamped.ILogIndexWrapper;
import org.solmerio.engine.service.timestamped.ServiceShortLogService;

/**
 * An admin service which allows for downloading the service log as a file.
 * Registered under {@code service-log} (found by the service scan).
 */
@ASolmeRioService(id = "service-log", scopes = { ESolmeRioServiceScope.GLOBAL })
public class ServiceLogDownloadService extends StructuredLogDownloadServiceBase<ShortServiceLog, DetailedServiceLog> {

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	protected ILogIndexWrapper<ShortServiceLog, DetailedServiceLog> getLogIndex(ELogLevel minLogLevel,
			String project) throws StorageException {
		// Because of erasure, this cast is not checked at runtime. It only fixes the wrapper's
		// entry types to short and detailed service logs.
		return (ILogIndexWrapper<ShortServiceLog, DetailedServiceLog>) ServiceShortLogService
				.createIndexWrapper(getServiceInfo().getRootStorageSystemProvider(), minLogLevel, project);
	}

	/** {@inheritDoc} */
	@Override
	protected void writeShortEntry(ShortServiceLog entry, PrintWriter writer) {
		// Each field ends with a space, and no line break is written, so the line ends with a
		// trailing space after "warnings".
		writer.print(DATE_FORMAT.format(new Date(entry.getTimestamp())) + " ");
		writer.print(entry.getUsername() + " ");
		writer.print(entry.getHttpMethod() + " ");
		writer.print(entry.getTarget() + " ");
		writer.print(entry.getParameters() + " ");
		writer.print(entry.getErrorCount() + " errors ");
		writer.print(entry.getWarningCount() + " warnings ");
	}

	/** {@inheritDoc} */
	@Override
	protected void writeDetailedEntry(DetailedServiceLog entry, PrintWriter writer) {
		// Delegates to the static form so that the format can be used without an instance.
		writeDetailedServiceLogEntry(entry, writer);
	}

	/** Write a detailed service log entry to the given writer, one line per logged message. */
	protected static void writeDetailedServiceLogEntry(DetailedServiceLog entry, PrintWriter writer) {
		// Each event gives "  LEVEL   message" followed by a line break, e.g. "  WARN   timeout".
		// No lines are written when the entry has no events.
		for (LoggingEventTransport logEntry : entry.getLoggingEvents()) {
			writer.print("  " + logEntry.getLevel() + " ");
			writer.print("  " + logEntry.getMessage());
			writer.println();
		}
	}
}
