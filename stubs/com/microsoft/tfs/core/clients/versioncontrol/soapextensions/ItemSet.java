/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** The items a request returned. */
public class ItemSet {

	/** The items. */
	private final Item[] items;

	/** Constructor. */
	public ItemSet(Item[] items) {
		this.items = items;
	}

	/** Returns the items. */
	public Item[] getItems() {
		return items;
	}
}
