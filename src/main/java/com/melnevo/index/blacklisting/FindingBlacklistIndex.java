package com.melnevo.index.blacklisting;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/**
 * Blacklist for findings indicating the state of the blacklist at each commit.
 */
@AIndex(name = FindingBlacklistIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class FindingBlacklistIndex extends LastChangeTrackingValueIndexBase<FindingBlacklistInfo>
		implements IProjectIndex {

	/** Name of the index as defined in the annotation. */
	public static final String INDEX_NAME = "finding-blacklist";

	/**
	 * Constructor must be public for index classes.
	 */
	public FindingBlacklistIndex(IStore store) {
		// BRANCHED storage keeps a blacklist state per commit. Values are keyed by finding id, as
		// the persister writes them.
		super(store);
	}
}
