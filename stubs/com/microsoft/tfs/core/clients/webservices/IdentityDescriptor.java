/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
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
