package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.service.shared.data.ShortServiceLog;

/** Index of the logs of the service calls for one project. */
@AIndex(name = ProjectServiceLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class ProjectServiceLogIndex extends LogIndexBase<ShortServiceLog, DetailedServiceLog> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "service-log";

	/** Constructor. */
	public ProjectServiceLogIndex(IStore store) {
		super(store);
	}
}
