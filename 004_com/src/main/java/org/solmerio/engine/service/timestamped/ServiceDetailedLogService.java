/*
 * Serves detailed service log entries by giving DetailedLogServiceBase the global service log
 * index and each entry's logging events. The base reads a timestamp from the target and returns
 * the entry; with the error-messages/ prefix it returns only the entry's ERROR and FATAL events,
 * joined by newlines.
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
import org.solmerio.engine.service.index.DetailedServiceLog;
import org.solmerio.engine.service.index.ServiceLogIndex;

/**
 * This class is the service interface to the service log index.
 */

@ASolmeRioService(id = "service-detailed-log", scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "This service provides access to entries of the detailed service log.")
public class ServiceDetailedLogService extends DetailedLogServiceBase<DetailedServiceLog> {

	@Override
	protected LogIndexBase<? extends ShortLogEntryBase, DetailedServiceLog> getIndex()
			throws StorageException {
		return openGlobalIndex(ServiceLogIndex.class, null);
	}

	@Override
	protected List<LoggingEventTransport> getLoggingEvents(DetailedServiceLog detailedLogEntry) {
		// The base filters these events by level when answering an error-messages/ request.
		return detailedLogEntry.getLoggingEvents();
	}

	
}
