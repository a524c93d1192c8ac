package com.melnevo.index.notifications.project;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The project notification rules of each user, by user name. */
@AIndex(name = ProjectNotificationRulesIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
public class ProjectNotificationRulesIndex extends SerializationBasedValueIndexBase<ProjectNotificationRules>
		implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "project-notification-rules";

	/** Constructor. */
	public ProjectNotificationRulesIndex(IStore store) {
		super(store);
	}
}
