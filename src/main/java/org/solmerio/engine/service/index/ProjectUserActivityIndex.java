package org.solmerio.engine.service.index;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The time of the last service call of a user in a project, by
 * {@code <project>/<user>}. Written by the service handler for each project
 * service call.
 */
@AIndex(name = ProjectUserActivityIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class ProjectUserActivityIndex extends LongIndex implements IGlobalIndex {

	/** The name of the index */
	public static final String INDEX_NAME = "project-user-activity";

	/** Constructor */
	public ProjectUserActivityIndex(IStore store) {
		super(store);
	}

	/** Records that the user called a service of the project at the given time. */
	public void recordActivity(String project, String username, long timestamp) throws StorageException {
		setValue(project + "/" + username, timestamp);
	}
}
