/*
 * Serves single detailed critical event log entries through the GET handling inherited from
 * DetailedLogServiceBase. That base class calls getIndex to pick the index for the request's
 * project parameter. It calls getLoggingEvents to pull out the events when only error and fatal
 * messages are requested.
 */
package org.solmerio.engine.service.timestamped;

import java.util.List;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.index.CriticalEventLogIndex;

/**
 * Detailed service log for critical events.
 */
@ASolmeRioService(id = "detailed-critical-event-log", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "This service provides access to entries of the detailed critical event service log.")
public class CriticalEventDetailedLogService
		extends DetailedLogServiceBase<DetailedServiceLog> {

	/** {@inheritDoc} */
	@Override
	protected LogIndexBase<? extends ShortLogEntryBase, DetailedServiceLog> getIndex(
			String projectName) throws StorageException {
		// As the short critical event log, a project reads its own index; the empty name and the
		// maintenance name read the global index.
		if (!LogServiceUtils.requiresGlobalLog(projectName)) {
			// A project that does not need the global log gets its own critical event index,
			// opened through the root storage system provider of this service.
			return LogServiceUtils.getProjectCriticalEventLogIndex(getServiceInfo().getRootStorageSystemProvider(),
					projectName);
		}
		// Otherwise the single global CriticalEventLogIndex is opened instead of a per-project
		// one.
		return openGlobalIndex(CriticalEventLogIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected List<LoggingEventTransport> getLoggingEvents(
			DetailedServiceLog detailedLogEntry) {
		// The events go back to the base class, which keeps only the ERROR and FATAL ones for the
		// error-messages target.
		return detailedLogEntry.getLoggingEvents();
	}
}
