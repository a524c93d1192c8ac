/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** The properties of a branch: its root and the branch it was created from. */
public class BranchProperties {

	/** The root of the branch. */
	private final ItemIdentifier rootItem;

	/** The branch it was created from; null for none. */
	private final ItemIdentifier parentBranch;

	/** Constructor. */
	public BranchProperties(ItemIdentifier rootItem, ItemIdentifier parentBranch) {
		this.rootItem = rootItem;
		this.parentBranch = parentBranch;
	}

	/** Returns the root of the branch. */
	public ItemIdentifier getRootItem() {
		return rootItem;
	}

	/** Returns the branch it was created from; null for none. */
	public ItemIdentifier getParentBranch() {
		return parentBranch;
	}
}
