package com.melnevo.core.authenticate.index;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * This index can be used to store (short-lived) access tokens.
 * Each token needs an appropriate id. Thus, if you store multiple tokens per user, you need to
 * include the userId in the tokenId. After storing a given AccessToken, a valid token can again
 * be read from the index using the given tokenId. If the token has already expired, the {@link #getToken(String, long, IFactory)}
 * method will provide a fresh token instead.
 */
@AIndex(name = AccessTokenIndex.NAME, options = EStorageOption.COMPRESSED)
public class AccessTokenIndex extends IndexBase implements IGlobalIndex {

	/** The name of this index. */
	public static final String NAME = "access-tokens";

	/** Creates the index based on the supplied store. */
	public AccessTokenIndex(IStore store) {
		super(store);
	}

	/**
	 * Retrieves the current token from the store (if still valid for the specified number of seconds) or generates a
	 * fresh one using the factory. The minimum validity in seconds indicates how much time should minimally remain for
	 * the returned token to be still valid.
	 */
	public <X extends Exception> String getToken(String tokenName, long minimumValiditySeconds, IFactory<AccessToken, X> tokenFactory) throws StorageException, X {
		// A missing entry yields null here, which is handled like an expired token.
		AccessToken storedToken = StorageUtils.deserialize(store.getWithString(tokenName));
		if (storedToken == null || !storedToken.stillValidIn(minimumValiditySeconds)) {
			// If the factory throws, nothing is stored and any previous entry stays as it was.
			storedToken = tokenFactory.create();
			// The fresh token overwrites the old entry. It is returned without checking it against
			// the minimum validity.
			store.putWithString(tokenName, StorageUtils.serialize(storedToken));
		}
		return storedToken.getToken();
	}

	/** The data type for stored AccessTokens. */
	public static class AccessToken implements Serializable {

		/** see {@link Serializable}. */
		private static final long serialVersionUID = 1L;

		/** The token. */
		private final String token;

		/** The end of the validity of the token. */
		private final long validTo;

		/**
		 * Constructor to create a new AccessToken object
		 *
		 * @param token   the actual token
		 * @param validTo timestamp of when the token will expire (ms since epoch)
		 */
		public AccessToken(String token, long validTo) {
			this.token = token;
			this.validTo = validTo;
		}

		/** Returns whether this access token is still valid for the given number of seconds. */
		public boolean stillValidIn(long seconds) {
			// The comparison is strict. With validTo = now + 1,800,000 ms and seconds = 1800, the
			// result is false, so the token is replaced.
			return System.currentTimeMillis() + 1000 * seconds < validTo;
		}

		/** Returns the token of this access token representation. */
		public String getToken() {
			return token;
		}

		/** Returns the end of the validity (in ms since epoch) of this access token representation. */
		public long getValidTo() {
			return validTo;
		}
	}

}
