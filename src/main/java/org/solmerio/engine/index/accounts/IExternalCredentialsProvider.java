package org.solmerio.engine.index.accounts;

import org.solmerio.engine.persistence.store.StorageException;

/** Provides stored external credentials by their name. */
public interface IExternalCredentialsProvider {

	/** Returns the credentials of the given name (or <code>null</code>). */
	ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException;
}
