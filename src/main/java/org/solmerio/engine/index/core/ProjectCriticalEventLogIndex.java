package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the critical events of service calls for one project. */
@AIndex(name = ProjectCriticalEventLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class ProjectCriticalEventLogIndex extends LogIndexBase<ShortCriticalEventLog, DetailedServiceLog> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "critical-event-log";

	/** Constructor. */
	public ProjectCriticalEventLogIndex(IStore store) {
		super(store);
	}
}
