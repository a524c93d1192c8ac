package com.melnevo.index.baseline;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index to hold baselines
 */
@AIndex(name = BaselineIndex.INDEX_NAME, options = {EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK})
public class BaselineIndex extends SerializationBasedValueIndexBase<BaselineInfo> implements IProjectIndex {

	/** Name of the index as defined in the annotation. */
	public static final String INDEX_NAME = "baselines";

	/**
	 * Constructor must be public for index classes.
	 */
	public BaselineIndex(IStore store) {
		// Values are looked up by baseline name, which BaseliningUtils does when it resolves a
		// named baseline to its timestamp.
		super(store);
	}
}
