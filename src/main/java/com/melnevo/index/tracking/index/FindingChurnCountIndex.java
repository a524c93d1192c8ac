package com.melnevo.index.tracking.index;

import com.melnevo.index.tracking.FindingChurnCount;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index that maps commit to the count of finding keys that have been churned (added/deleted) by that commit.
 */
@AIndex(name = FindingChurnCountIndex.INDEX_NAME)
public class FindingChurnCountIndex extends CommitAssociationIndexBase<FindingChurnCount> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "finding-churn-count";

	/**
	 * Constructor.
	 *
	 * @param layer The store.
	 */
	public FindingChurnCountIndex(IStore layer) {
		// Storage and lookup per commit are inherited from the base class; this class only fixes
		// the value type to FindingChurnCount.
		super(layer);
	}
}
