package org.solmerio.engine.index.configuration.model;

import java.io.Serializable;

/** Refers to a stored account (server option "account.credentials") by its name. */
public class AccountCredentials implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the account. */
	private final String accountIdentifier;

	/** Constructor. */
	public AccountCredentials(String accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}

	/** Returns the name of the account. */
	public String getAccountIdentifier() {
		return accountIdentifier;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return accountIdentifier;
	}
}
