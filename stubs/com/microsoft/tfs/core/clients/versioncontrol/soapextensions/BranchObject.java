/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** A branch of version control. */
public class BranchObject {

	/** The properties. */
	private final BranchProperties properties;

	/** Constructor. */
	public BranchObject(BranchProperties properties) {
		this.properties = properties;
	}

	/** Returns the properties. */
	public BranchProperties getProperties() {
		return properties;
	}
}
