package org.solmerio.engine.service.timestamped;

import java.util.List;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;

/**
 * Service to query for detailed logs from workers. Can return the results for a single project or maintenance, using a
 * "project" parameter.
 * <p>
 * Extends {@link DetailedLogServiceBase} for most of its behavior and adds: The requested
 * {@link LogIndexBase} is returned according to the value of the "project" parameter.
 */
@ASolmeRioService(id = "worker-detailed-log", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "This service provides access to entries of the detailed worker log.")
public class WorkerDetailedLogService extends
		DetailedLogServiceBase<DetailedWorkerLog> {

	/** {@inheritDoc} */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected LogIndexBase<? extends ShortLogEntryBase, DetailedWorkerLog> getIndex(
			String projectId) throws StorageException {
		// The maintenance identifier indicates the maintenance worker selected
		// in the short log view
		if (projectId == null
				|| projectId.trim().length() <= 0
				|| "##maintenance##"
						.equals(projectId)) {
			return (LogIndexBase) LogServiceUtils.getGlobalWorkerLogIndex(getServiceInfo()
					.getRootStorageSystemProvider());
		}
		return (LogIndexBase) LogServiceUtils.getProjectWorkerLogIndex(projectId,
				getProjectStorageSystem(projectId));
	}

	/** {@inheritDoc} */
	@Override
	protected List<LoggingEventTransport> getLoggingEvents(
			DetailedWorkerLog detailedLogEntry) {
		return detailedLogEntry.getLoggingEvents();
	}

}
