/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
 */
package com.microsoft.tfs.core.clients.webservices;

/** The type and identifier of an identity. */
public class IdentityDescriptor {

	/** The type. */
	private final String identityType;

	/** The identifier. */
	private final String identifier;

	/** Constructor. */
	public IdentityDescriptor(String identityType, String identifier) {
		this.identityType = identityType;
		this.identifier = identifier;
	}

	/** Returns the type. */
	public String getIdentityType() {
		return identityType;
	}

	/** Returns the identifier. */
	public String getIdentifier() {
		return identifier;
	}
}
