package com.melnevo.index.commit_alert;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The {@link CommitAlertIndex} stores all the {@link CommitAlerts} for each commit.
 */
@AIndex(name = CommitAlertIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class CommitAlertIndex extends CommitAssociationIndexBase<CommitAlerts> implements IProjectIndex {

	/** The name of the commit alert index in the index group. */
	public static final String INDEX_NAME = "commit-alerts";

	/** Constructor. */
	public CommitAlertIndex(IStore store) {
		// Holds one CommitAlerts value per commit; the commit keying comes from the base class.
		super(store);
	}
}
