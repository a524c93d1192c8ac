package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.List;

import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.timestamped.ILogIndexWrapper;

/**
 * Base class for log download services which write each short log entry followed by its detailed log entry.
 */
public abstract class StructuredLogDownloadServiceBase<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
		extends LogDownloadServiceBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> {

	/** Write a short log entry to the given writer. */
	protected abstract void writeShortEntry(SHORT_LOG_ENTRY request, PrintWriter writer);

	/** Write a detailed log entry to the given writer. */
	protected abstract void writeDetailedEntry(DETAILED_LOG_ENTRY request, PrintWriter writer);
	
	/**
	 * Entries are written in list order. Each detailed log is found by the short entry's
	 * timestamp; if none exists, only the short line is written. The short and detailed writers
	 * add no line break, so each is ended by the println that follows it.
	 */
	@Override
	protected void writeEntries(ILogIndexWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index, PrintWriter writer,
			List<SHORT_LOG_ENTRY> logEntries) throws StorageException {
		for (SHORT_LOG_ENTRY entry : logEntries) {
			writeShortEntry(entry, writer);
			writer.println();
			DETAILED_LOG_ENTRY details = index.getDetailedLog(entry.getTimestamp());
			if (details != null) {
				writeDetailedEntry(details, writer);
				writer.println();
			}
		}
	}
}
