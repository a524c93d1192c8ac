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

	/** The change set of the version. */
	private final int changesetId;

	/** Constructor. */
	public Item(String serverItem, ItemType itemType, int changesetId) {
		this.serverItem = serverItem;
		this.itemType = itemType;
		this.changesetId = changesetId;
	}

	/** Returns the server path. */
	public String getServerItem() {
		return serverItem;
	}

	/** Returns the type. */
	public ItemType getItemType() {
		return itemType;
	}

	/** Returns the change set of the version. */
	public int getChangesetID() {
		return changesetId;
	}
}
