package com.melnevo.index.tracking.index;

import com.melnevo.index.tracking.FindingChurnList;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index that maps commit to a list of finding keys that have been churned (added/deleted) by that commit.
 */
public class FindingChurnListIndex extends CommitAssociationIndexBase<FindingChurnList> {

	/** Name of the index. */
	public static final String INDEX_NAME = "finding-churn-list";

	/**
	 * Constructor.
	 *
	 * @param layer The store.
	 */
	public FindingChurnListIndex(IStore layer) {
		// Storage and lookup per commit are inherited from the base class; this class only fixes
		// the value type to FindingChurnList.
		super(layer);
	}
}
