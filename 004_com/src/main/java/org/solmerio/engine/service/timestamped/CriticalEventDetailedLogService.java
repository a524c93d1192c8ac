/*
 * Serves detailed critical-event log entries by giving DetailedLogServiceBase the global
 * critical-event log index. The base parses a timestamp from the request target and returns either
 * the whole entry or only its error and fatal messages as text.
 */
package org.solmerio.engine.service.timestamped;

import java.util.List;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.index.DetailedServiceLog;

/**
 * Service for getting the detailed log related to the short and critical event
 * log.
 */
@ASolmeRioService(id = "detailed-critical-event-log", scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "This service provides access to entries of the detailed critical event service log.")
public class CriticalEventDetailedLogService
		extends DetailedLogServiceBase<DetailedServiceLog> {

	@Override
	protected LogIndexBase<? extends ShortLogEntryBase, DetailedServiceLog> getIndex()
			throws StorageException {
		// The base calls this once per request and looks up the entry by timestamp. It fails with
		// not-found when the index returns no entry.
		return openGlobalIndex(CriticalEventLogIndex.class, null);
	}

	@Override
	protected List<LoggingEventTransport> getLoggingEvents(
			DetailedServiceLog detailedLogEntry) {
		return detailedLogEntry.getLoggingEvents();
	}

}
