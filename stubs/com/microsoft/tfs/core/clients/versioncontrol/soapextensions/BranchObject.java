/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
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
