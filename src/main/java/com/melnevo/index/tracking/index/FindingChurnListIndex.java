package com.melnevo.index.tracking.index;

import com.melnevo.index.tracking.FindingChurnList;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index that maps commit to a list of finding keys that have been churned (added/deleted) by that commit.
 */
@AIndex(name = FindingChurnListIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class FindingChurnListIndex extends CommitAssociationIndexBase<FindingChurnList> implements IProjectIndex {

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
