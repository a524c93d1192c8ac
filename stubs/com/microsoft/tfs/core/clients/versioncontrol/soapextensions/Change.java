/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** The change of an item in a change set. */
public class Change {

	/** The item. */
	private final Item item;

	/** The sources of a merge; null for other changes. */
	private final MergeSource[] mergeSources;

	/** Constructor. */
	public Change(Item item, MergeSource[] mergeSources) {
		this.item = item;
		this.mergeSources = mergeSources;
	}

	/** Returns the item. */
	public Item getItem() {
		return item;
	}

	/** Returns the sources of a merge; null for other changes. */
	public MergeSource[] getMergeSources() {
		return mergeSources;
	}
}
