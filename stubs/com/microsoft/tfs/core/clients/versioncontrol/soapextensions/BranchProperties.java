/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** The properties of a branch: its root and the branch it was created from. */
public class BranchProperties {

	/** The branch it was created from; null for none. */
	private final ItemIdentifier parentBranch;

	/** Constructor. */
	public BranchProperties(ItemIdentifier parentBranch) {
		this.parentBranch = parentBranch;
	}

	/** Returns the branch it was created from; null for none. */
	public ItemIdentifier getParentBranch() {
		return parentBranch;
	}
}
