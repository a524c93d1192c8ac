package com.melnevo.index.precommit;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores and updates the timestamp of the last valid pre-commit cycle per user.
 */
@AIndex(name = PreCommitUserInfoIndex.INDEX_NAME)
public class PreCommitUserInfoIndex extends LongIndex implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "user-precommit-timestamp";

	/**
	 * Creates the index
	 */
	public PreCommitUserInfoIndex(IStore store) {
		// Each entry holds one long, the timestamp of the user's last valid pre-commit.
		super(store);
	}

}
