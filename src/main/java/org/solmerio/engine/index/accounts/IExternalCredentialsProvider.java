package org.solmerio.engine.index.accounts;

import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.persistence.store.StorageException;

/** Provides stored external credentials by their name. */
public interface IExternalCredentialsProvider {

	/** Returns the credentials of the given name (or <code>null</code>). */
	ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException;

	/**
	 * Returns the credentials of the given name as the account (URL, user name and password) that the
	 * connectors read, or <code>null</code>.
	 */
	default AccountCredentialsOption getAccountCredentials(String credentialsName) throws StorageException {
		ExternalCredentials credentials = getExternalCredentials(credentialsName);
		if (credentials == null) {
			return null;
		}
		AccountCredentialsOption account = new AccountCredentialsOption();
		account.url = credentials.uri;
		account.username = credentials.username;
		account.password = credentials.password;
		return account;
	}
}
