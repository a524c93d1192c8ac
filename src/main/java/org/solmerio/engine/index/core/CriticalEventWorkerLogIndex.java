package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * This index contains the critical events of workers.
 * 
 * The value is a {@link DetailedWorkerLog} object.
 * 
 * @see DetailedWorkerLog
 */
@AIndex(name = CriticalEventWorkerLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class CriticalEventWorkerLogIndex extends
		LogIndexBase<ShortWorkerLog, DetailedWorkerLog> implements
		IGlobalIndex {

	/** {@link IIndex#getName()}. */
	public static final String INDEX_NAME = "critical-event-worker-log";

	/** Constructor. */
	public CriticalEventWorkerLogIndex(IStore store) {
		// The store is passed unchanged to the log index base.
		super(store);
	}

	/** Inserts a log for a processor. */
	public void insertWorkerLog(ShortWorkerLog shortWorkerLog)
			throws StorageException {
		// Only the short log is handed to insertLog; the second argument is always null here.
		insertLog(shortWorkerLog, null);
	}
}
