/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** An item (file or folder) of version control. */
public class Item {

	/** The server path. */
	private final String serverItem;

	/** The type. */
	private final ItemType itemType;

	/** Constructor. */
	public Item(String serverItem, ItemType itemType) {
		this.serverItem = serverItem;
		this.itemType = itemType;
	}

	/** Returns the server path. */
	public String getServerItem() {
		return serverItem;
	}

	/** Returns the type. */
	public ItemType getItemType() {
		return itemType;
	}
}
