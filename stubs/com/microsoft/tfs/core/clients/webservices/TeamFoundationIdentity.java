/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
 */
package com.microsoft.tfs.core.clients.webservices;

import com.microsoft.tfs.core.TfsUnavailableException;

/** A user or group of a TFS server; the stand-in never obtains one. */
public class TeamFoundationIdentity {

	/** Returns the descriptors of the members. */
	public IdentityDescriptor[] getMembers() {
		throw new TfsUnavailableException();
	}

	/** Returns whether this is a group. */
	public boolean isContainer() {
		throw new TfsUnavailableException();
	}

	/** Returns the display name. */
	public String getDisplayName() {
		throw new TfsUnavailableException();
	}

	/** Returns the descriptor. */
	public IdentityDescriptor getDescriptor() {
		throw new TfsUnavailableException();
	}

	/** Returns a property. */
	public Object getProperty(String name) {
		throw new TfsUnavailableException();
	}

	/** Returns the unique name. */
	public String getUniqueName() {
		throw new TfsUnavailableException();
	}
}
