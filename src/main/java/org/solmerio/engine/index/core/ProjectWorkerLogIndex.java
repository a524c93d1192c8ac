package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Index of the logs of the jobs run for one project. */
@AIndex(name = ProjectWorkerLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class ProjectWorkerLogIndex extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "worker-log";

	/** Constructor. */
	public ProjectWorkerLogIndex(IStore store) {
		super(store);
	}

	/** Inserts the log of a job. */
	public void insertWorkerLog(ShortWorkerLog shortLog, DetailedWorkerLog detailedLog)
			throws StorageException {
		insertLog(shortLog, detailedLog);
	}
}
