package org.solmerio.engine.service.authentication;

import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * A mapping of sessionIds to milli second timestamps. This can be used to
 * delete invalid sessions.
 */
@AIndex(name=SessionIndex.INDEX_NAME)
public class SessionIndex extends LongIndex implements IGlobalIndex {
	
	/** The Index name */
	public static final String INDEX_NAME = "sessions";

	/**
	 * Create a new index.
	 */
	public SessionIndex(IStore store) {
		super(store);
	}


	/**
	 * Removes all currently active session tokens for the given user (i.e. forces
	 * re-login on all devices).
	 */
	public void removeTokensForUser(String username) throws StorageException {
		String userTokenPrefix = username + ":";
		List<byte[]> userTokens = StorageUtils.listKeysStartingWith(userTokenPrefix, store);
		store.remove(userTokens);
	}
	
}
