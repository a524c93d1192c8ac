/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
 */
package com.microsoft.tfs.core.clients.webservices;

/** What an identity is searched by. */
public enum IdentitySearchFactor {

	/** By identifier. */
	IDENTIFIER,

	/** By display name. */
	DISPLAY_NAME
}
