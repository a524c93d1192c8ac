/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.clients.versioncontrol.specs;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;

/** A server path with the depth of a request below it. */
public class ItemSpec {

	/** The server path. */
	private final String item;

	/** The depth. */
	private final RecursionType recursionType;

	/** Constructor. */
	public ItemSpec(String item, RecursionType recursionType) {
		this.item = item;
		this.recursionType = recursionType;
	}

	/** Returns the server path. */
	public String getItem() {
		return item;
	}

	/** Returns the depth. */
	public RecursionType getRecursionType() {
		return recursionType;
	}
}
