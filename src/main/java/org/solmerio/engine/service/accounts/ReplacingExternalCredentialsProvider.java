package org.solmerio.engine.service.accounts;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides the stored external credentials, but the given replacement for the
 * credentials of one name. Used to check connectors against credentials
 * before they are stored.
 */
public class ReplacingExternalCredentialsProvider implements IExternalCredentialsProvider {

	/** The stored credentials. */
	private final ExternalCredentialsIndex index;

	/** The name of the replaced credentials. */
	private final String replacedCredentialsName;

	/** The credentials provided for {@link #replacedCredentialsName}. */
	private final ExternalCredentials replacement;

	/** Constructor. */
	public ReplacingExternalCredentialsProvider(ExternalCredentialsIndex index, String replacedCredentialsName,
			ExternalCredentials replacement) {
		this.index = index;
		this.replacedCredentialsName = replacedCredentialsName;
		this.replacement = replacement;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException {
		if (replacedCredentialsName.equals(credentialsName)) {
			return replacement;
		}
		return index.getExternalCredentials(credentialsName);
	}
}
