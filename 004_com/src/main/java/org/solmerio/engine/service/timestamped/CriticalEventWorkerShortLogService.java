/*
 * Supplies the global critical-event worker log index as the specific index for
 * WorkerShortLogServiceBase.
 */
package org.solmerio.engine.service.timestamped;

import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;

/**
 * Service for getting the short log related to critical event workers.
 */
@ASolmeRioService(id = "critical-event-worker-log", scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "This service provides access to entries of the short critical event worker log.")
public class CriticalEventWorkerShortLogService extends
		WorkerShortLogServiceBase {

	@Override
	protected LogIndexBase<ShortWorkerLog, DetailedWorkerLog> getSpecificIndex()
			throws StorageException {
		// The raw LogIndexBase cast lets the opened index be returned with the declared
		// ShortWorkerLog and DetailedWorkerLog typing. The compiler does not check those type
		// arguments, so the index must really hold these entry types.
		return (LogIndexBase) openGlobalIndex(CriticalEventWorkerLogIndex.class, null);
	}
}
