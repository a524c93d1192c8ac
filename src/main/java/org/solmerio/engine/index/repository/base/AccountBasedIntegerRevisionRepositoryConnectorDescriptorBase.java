package org.solmerio.engine.index.repository.base;

import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

/**
 * Base class of the descriptors of account based repository connectors whose revisions are
 * numbers (e.g. changeset numbers).
 */
public abstract class AccountBasedIntegerRevisionRepositoryConnectorDescriptorBase
		extends AccountBasedRepositoryConnectorDescriptorBase {

	/** Constructor. */
	protected AccountBasedIntegerRevisionRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType,
			String url, String description, AccountCredentials accountIdentifier, String pathSuffix, String logoUrl,
			String defaultBranchName) {
		super(connectorType, url, description, accountIdentifier, pathSuffix, logoUrl, defaultBranchName);
	}

	/** A revision is valid if it is a non-negative number. */
	@Override
	protected boolean validateRevision(String possibleRevision) {
		try {
			return Long.parseLong(possibleRevision.trim()) >= 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
