/*
 * Produces one downloadable text log that merges critical service events with critical worker
 * events. getLogIndex joins the indexes of both sources into a single wrapper for the requested
 * minimum level and project. writeShortEntry and writeDetailedEntry then pick a formatter by each
 * entry's runtime type. Worker entries reuse the static writers of WorkerLogDownloadService, and
 * detailed service entries reuse the writer of ServiceLogDownloadService, so all three download
 * services print these entries the same way.
 */
package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.timestamped.CriticalEventShortLogService;
import org.solmerio.engine.service.timestamped.CriticalEventWorkerShortLogService;
import org.solmerio.engine.service.timestamped.ILogIndexWrapper;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;

/**
 * Service that allows downloading the critical event log (service and worker
 * events) as a file.
 */
@ASolmeRioService(id = "event-log", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Allows downloading the critical event service log as a file.")
public class CriticalEventLogDownloadService
		extends
			StructuredLogDownloadServiceBase<ShortLogEntryBase, DetailedLogEntryBase> {

	/** {@inheritDoc} */
	@Override
	protected ILogIndexWrapper<ShortLogEntryBase, DetailedLogEntryBase> getLogIndex(
			ELogLevel minLogLevel, String project) throws StorageException {

		// Both sources are opened from the same root storage provider with the same level and
		// project, so their entries are filtered alike.
		ILogIndexWrapper<ShortLogEntryBase, DetailedLogEntryBase> criticalServiceEvents = (ILogIndexWrapper<ShortLogEntryBase, DetailedLogEntryBase>)CriticalEventShortLogService
				.createIndexWrapper(getServiceInfo()
						.getRootStorageSystemProvider(), minLogLevel, project);

		ILogIndexWrapper<ShortLogEntryBase, DetailedLogEntryBase> criticalWorkerEvents = (ILogIndexWrapper<ShortLogEntryBase, DetailedLogEntryBase>)CriticalEventWorkerShortLogService
				.createIndexWrapper(getServiceInfo()
						.getRootStorageSystemProvider(), minLogLevel, project);

		// The worker indexes are appended to this list, so a single wrapper spans both sources.
		List<LogIndexBase<ShortLogEntryBase, DetailedLogEntryBase>> allIndexes = criticalServiceEvents
				.getAllIndexes();
		allIndexes.addAll(criticalWorkerEvents.getAllIndexes());

		// minLogLevel is passed to the combined wrapper just as it was passed to each source
		// wrapper.
		return new LogIndexesWrapper<>(allIndexes, minLogLevel);
	}

	/** {@inheritDoc} */
	@Override
	protected void writeShortEntry(ShortLogEntryBase entry, PrintWriter writer) {
		// A short entry that is neither a critical event nor a worker entry matches no branch and
		// writes nothing.
		if (entry instanceof ShortCriticalEventLog) {
			ShortCriticalEventLog criticalLogEntry = (ShortCriticalEventLog)entry;
			writeShortCriticalEventLogEntry(criticalLogEntry, writer);
		} else if (entry instanceof ShortWorkerLog) {
			ShortWorkerLog criticalWorkerLogEntry = (ShortWorkerLog)entry;
			// Reusing the worker service's formatter keeps worker lines identical to those in the
			// worker log download.
			WorkerLogDownloadService.writeShortWorkerLogEntry(
					criticalWorkerLogEntry, writer);
		}
	}

	/** Write a critical event log entry to the writer. */
	protected static void writeShortCriticalEventLogEntry(
			ShortCriticalEventLog entry, PrintWriter writer) {

		// Prints message, time, target, HTTP method, parameters and counts, each separated by a
		// space; for example "Forced rollback event: 2020/01/02 03:04:05 p/a/x GET null 0 errors 0
		// warnings ". The line ends with a trailing space and no line break.
		writer.print(entry.getEventMessage() + ": ");
		// The timestamp is in epoch milliseconds, and DATE_FORMAT synchronizes format, so this
		// shared formatter can be used from several threads.
		writer.print(DATE_FORMAT.format(new Date(entry.getTimestamp())) + " ");
		writer.print(entry.getTarget() + " ");
		writer.print(entry.getHttpMethod() + " ");
		writer.print(entry.getParameters() + " ");
		writer.print(entry.getErrorCount() + " errors ");
		writer.print(entry.getWarningCount() + " warnings ");
	}

	/** {@inheritDoc} */
	@Override
	protected void writeDetailedEntry(DetailedLogEntryBase entry,
			PrintWriter writer) {
		// A detailed entry of any other type writes nothing.
		if (entry instanceof DetailedServiceLog) {
			DetailedServiceLog criticalDetailedLogEntry = (DetailedServiceLog)entry;
			ServiceLogDownloadService.writeDetailedServiceLogEntry(
					criticalDetailedLogEntry, writer);
		} else if (entry instanceof DetailedWorkerLog) {
			DetailedWorkerLog criticalDetailedWorkerLogEntry = (DetailedWorkerLog)entry;
			WorkerLogDownloadService.writeDetailedWorkerLogEntry(
					criticalDetailedWorkerLogEntry, writer);
		}
	}

}
