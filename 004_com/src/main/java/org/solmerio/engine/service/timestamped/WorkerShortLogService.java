/*
 * Supplies the global worker log index as the specific index for WorkerShortLogServiceBase, in the
 * same way as the critical-event worker log service.
 */
package org.solmerio.engine.service.timestamped;

import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;

/**
 * This class is the service interface to the worker short log index.
 */
@ASolmeRioService(id = "worker-short-log", scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "This service provides access to entries of the short worker log.")
public class WorkerShortLogService extends WorkerShortLogServiceBase {

	/** {@inheritDoc} */
	@Override
	protected LogIndexBase<ShortWorkerLog, DetailedWorkerLog> getSpecificIndex()
			throws StorageException {
		// The raw cast passes the opened index off as a LogIndexBase of ShortWorkerLog and
		// DetailedWorkerLog, with no compile-time check of those type arguments.
		return (LogIndexBase) openGlobalIndex(WorkerLogIndex.class, null);
	}

}
