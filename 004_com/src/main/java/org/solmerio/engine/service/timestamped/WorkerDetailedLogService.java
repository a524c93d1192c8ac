/*
 * Serves detailed worker log entries by giving DetailedLogServiceBase the global worker log index
 * and each entry's logging events. The base parses the timestamp from the target and returns the
 * whole entry or just its ERROR and FATAL events as text.
 */
package org.solmerio.engine.service.timestamped;

import java.util.List;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;

/**
 * This class is the service interface to the worker log index.
 * 
 */

@ASolmeRioService(id = "worker-detailed-log", scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "This service provides access to entries of the detailed worker log.")
public class WorkerDetailedLogService
		extends DetailedLogServiceBase<DetailedWorkerLog> {

	@Override
	protected LogIndexBase<? extends ShortLogEntryBase, DetailedWorkerLog> getIndex()
			throws StorageException {
		// This is a raw cast, so its type arguments go unchecked. Entries that are not
		// DetailedWorkerLog would only fail once they are used.
		return (LogIndexBase) openGlobalIndex(WorkerLogIndex.class, null);
	}

	@Override
	protected List<LoggingEventTransport> getLoggingEvents(
			DetailedWorkerLog detailedLogEntry) {
		return detailedLogEntry.getLoggingEvents();
	}
}
