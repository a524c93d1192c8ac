/*
 * Serves single detailed service log entries through the request handling of
 * DetailedLogServiceBase. It supplies the index for the requested project and the events of a
 * loaded entry.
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
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that provides access to the detailed service log.
 */
@ASolmeRioService(id = "service-detailed-log", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "This service provides access to entries of the detailed service log.")
public class ServiceDetailedLogService
		extends DetailedLogServiceBase<DetailedServiceLog> {

	/** {@inheritDoc} */
	@Override
	protected LogIndexBase<? extends ShortLogEntryBase, DetailedServiceLog> getIndex(
			String project) throws StorageException {
		// Only a non-empty name other than the literal maintenance name reads that project's own
		// service log index.
		if (!StringUtils.isEmpty(project)
				&& !"##maintenance##".equals(project)) {

			return LogServiceUtils.getProjectServiceLogIndex(
					getServiceInfo().getRootStorageSystemProvider(), project);

		}

		// The empty name and the maintenance name both fall through to the single global
		// ServiceLogIndex.
		return openGlobalIndex(ServiceLogIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected List<LoggingEventTransport> getLoggingEvents(
			DetailedServiceLog detailedLogEntry) {
		// The events are returned for the base class to filter down to the ERROR and FATAL levels.
		return detailedLogEntry.getLoggingEvents();
	}
}
