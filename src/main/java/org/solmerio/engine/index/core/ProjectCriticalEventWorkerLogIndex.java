package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Index of the critical events of the jobs run for one project. */
@AIndex(name = ProjectCriticalEventWorkerLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class ProjectCriticalEventWorkerLogIndex extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "critical-event-worker-log";

	/** Constructor. */
	public ProjectCriticalEventWorkerLogIndex(IStore store) {
		super(store);
	}

	/** Inserts the log of a critical event. */
	public void insertWorkerLog(ShortWorkerLog shortLog)
			throws StorageException {
		insertLog(shortLog, null);
	}
}
