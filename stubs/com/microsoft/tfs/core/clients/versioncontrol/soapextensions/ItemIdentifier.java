/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;

/** An item at a version. */
public class ItemIdentifier {

	/** The server path. */
	private final String item;

	/** Constructor of the latest version. */
	public ItemIdentifier(String item) {
		this(item, null, 0);
	}

	/** Constructor; the stand-in reads branch relations as they are now, so version and deletion are not kept. */
	public ItemIdentifier(String item, VersionSpec version, int deletionId) {
		this.item = item;
	}

	/** Returns the server path. */
	public String getItem() {
		return item;
	}
}
