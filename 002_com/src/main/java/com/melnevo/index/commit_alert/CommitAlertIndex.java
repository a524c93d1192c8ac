package com.melnevo.index.commit_alert;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The {@link CommitAlertIndex} stores all the {@link CommitAlerts} for each commit.
 */
public class CommitAlertIndex extends CommitAssociationIndexBase<CommitAlerts> {

	/** The name of the commit alert index in the index group. */
	public static final String INDEX_NAME = "commit-alerts";

	/** Constructor. */
	public CommitAlertIndex(IStore store) {
		// Holds one CommitAlerts value per commit; the commit keying comes from the base class.
		super(store);
	}
}
