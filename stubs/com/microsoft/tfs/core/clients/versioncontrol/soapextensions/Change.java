/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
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
