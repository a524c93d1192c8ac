package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * This index represents the per user configuration of the option aggregator.
 * 
 * For each user we store a map from fully qualified class name to the
 * configured option instance.
 */
@AIndex(name = UserOptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class UserOptionIndex extends OptionIndexBase implements IGlobalIndex {

	/** The name of the user option index */
	public static final String INDEX_NAME = "user-options";

	/** Create a new UserOptionIndex. */
	public UserOptionIndex(IStore store) {
		// As an IGlobalIndex, it spans projects. Its annotation sets compression and backup but,
		// unlike the project option index, not NO_ROLLBACK.
		super(store);
	}

}
