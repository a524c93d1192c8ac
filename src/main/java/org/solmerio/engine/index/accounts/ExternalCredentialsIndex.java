/*
 * Stores ExternalCredentials in a global index with the COMPRESSED and BACKUP storage options,
 * keyed by their credentialsName, and serves them to connectors through
 * IExternalCredentialsProvider.
 */
package org.solmerio.engine.index.accounts;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Global index of the external credentials by their name. */
@AIndex(name = ExternalCredentialsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class ExternalCredentialsIndex extends SerializationBasedValueIndexBase<ExternalCredentials>
		implements IGlobalIndex, IExternalCredentialsProvider {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-credentials";

	/** Constructor. */
	public ExternalCredentialsIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException {
		// Returns whatever the base index holds under that name; IExternalCredentialsProvider
		// documents null for a name with nothing stored.
		return getValue(credentialsName);
	}

	/** Stores the credentials under their name. */
	public void setExternalCredentials(ExternalCredentials credentials) throws StorageException {
		// The key is taken from the credentials themselves, so storing, lookup and removal all
		// address the entry by the same name.
		setValue(credentials.credentialsName, credentials);
	}

	/** Removes the credentials. */
	public void deleteExternalCredentials(ExternalCredentials credentials) throws StorageException {
		// Only the name of the given credentials is used to find the entry to remove; its other
		// fields are ignored.
		removeValue(credentials.credentialsName);
	}
}
