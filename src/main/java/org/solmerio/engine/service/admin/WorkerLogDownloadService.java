/*
 * Lets a worker log be downloaded as plain text by filling in the hooks of
 * StructuredLogDownloadServiceBase. getLogIndex chooses which log indexes are read and wraps them
 * so entries below the minimum level are filtered. The base class then writes each short entry
 * with writeShortEntry, followed by its detailed entry, if one exists, with writeDetailedEntry.
 * The two static writers hold the actual line formats.
 */
package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.timestamped.ILogIndexWrapper;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.string.StringUtils;

/** An Admin service which allows for downloading the worker log as a file. */
@ASolmeRioService(id = "worker-log", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Allows downloading the worker log as a file.")
public class WorkerLogDownloadService
		extends StructuredLogDownloadServiceBase<ShortWorkerLog, DetailedWorkerLog> {

	/** {@inheritDoc} */
	@Override
	protected ILogIndexWrapper<ShortWorkerLog, DetailedWorkerLog> getLogIndex(ELogLevel minLogLevel, String project)
			throws StorageException {
		// A non-empty project narrows the download to a single index; a null or empty one falls
		// through to all worker log indexes from the root storage.
		if (!StringUtils.isEmpty(project)) {
			LogIndexBase<ShortWorkerLog, DetailedWorkerLog> logIndex;
			// The "##maintenance##" marker selects the global worker log index from the root
			// storage instead of a project's own storage.
			if ("##maintenance##".equals(project)) {
				logIndex = LogServiceUtils.getGlobalWorkerLogIndex(getServiceInfo().getRootStorageSystemProvider());
			} else {
				logIndex = LogServiceUtils.getProjectWorkerLogIndex(project, getProjectStorageSystem(project));
			}
			// The single index is wrapped in a list so the same LogIndexesWrapper applies the
			// minimum level filter in both branches.
			return new LogIndexesWrapper<>(Arrays.asList(logIndex), minLogLevel);
		}

		List<LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> indexes = LogServiceUtils.getAllWorkerLogIndexes(getServiceInfo().getRootStorageSystemProvider(), false);
		return new LogIndexesWrapper<>(indexes, minLogLevel);
	}

	/** {@inheritDoc} */
	@Override
	protected void writeShortEntry(ShortWorkerLog entry, PrintWriter writer) {
		writeShortWorkerLogEntry(entry, writer);
	}

	/** Write a short worker log entry to the given writer. */
	protected static void writeShortWorkerLogEntry(ShortWorkerLog entry, PrintWriter writer) {
		// Fields are separated by single spaces with no line end; the base class calls println
		// after this method returns.
		writer.print(DATE_FORMAT.format(new Date(entry.getStartTime())) + " ");
		writer.print(entry.getProjectName() + " ");
		writer.print(entry.getTriggerName() + " ");
		writer.print(entry.getTimestamp() + " ");
		writer.print(entry.getWorkerId() + " ");
		// Duration is finish minus start time, so a start of 1000 and a finish of 1250 prints
		// "took 250ms ".
		writer.print("took " + String.valueOf(entry.getFinishTime() - entry.getStartTime()) + "ms ");
		writer.print(entry.getErrorCount() + " errors ");
		writer.print(entry.getWarningCount() + " warnings ");
	}

	/** {@inheritDoc} */
	@Override
	protected void writeDetailedEntry(DetailedWorkerLog entry, PrintWriter writer) {
		writeDetailedWorkerLogEntry(entry, writer);
	}

	/** Write a detailed worker log entry to the given writer. */
	protected static void writeDetailedWorkerLogEntry(DetailedWorkerLog entry, PrintWriter writer) {
		// Each logging event takes one line; an entry without events writes nothing here, yet the
		// base class still prints an empty line after it.
		for (LoggingEventTransport logEntry : entry.getLoggingEvents()) {
			writer.print("  " + logEntry.getLevel() + " ");
			writer.print("  " + logEntry.getProcessorName() + " ");
			writer.print("  " + logEntry.getMessage());
			writer.println();
		}
	}
}
