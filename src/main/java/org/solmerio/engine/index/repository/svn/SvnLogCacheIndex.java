package org.solmerio.engine.index.repository.svn;

import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Caches the SVN log entries already read, by (composite) revision, so that the change set of a
 * revision does not need another log query.
 */
public class SvnLogCacheIndex extends SerializationBasedValueIndexBase<SvnChangeEntry> {

	/** Constructor. */
	public SvnLogCacheIndex(IStore store) {
		super(store);
	}
}
