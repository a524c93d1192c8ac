package org.solmerio.engine.service.user;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index storing the last Activity of a user */
@AIndex(name = UserLastActivityIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
public class UserLastActivityIndex extends LongIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "user-last-activity";

	/** Constructor. */
	public UserLastActivityIndex(IStore store) {
		// UserLastActivityService compares these values with System.currentTimeMillis(), so they
		// are epoch milliseconds.
		super(store);
	}

}
