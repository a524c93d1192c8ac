package org.solmerio.engine.service.authentication;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The access keys of the users, by user name. A user may authenticate service
 * calls (HTTP basic authentication) with the access key instead of a password.
 */
@AIndex(name = AccessKeyIndex.INDEX_NAME, options = EStorageOption.BACKUP)
public class AccessKeyIndex extends StringIndex implements IGlobalIndex {

	/** The name of the index */
	public static final String INDEX_NAME = "access-keys";

	/** Constructor */
	public AccessKeyIndex(IStore store) {
		super(store);
	}
}
