/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** The source of a merged change. */
public class MergeSource {

	/** The server path of the source. */
	private final String serverItem;

	/** The first change set of the merged range. */
	private final int versionFrom;

	/** Constructor. */
	public MergeSource(String serverItem, int versionFrom) {
		this.serverItem = serverItem;
		this.versionFrom = versionFrom;
	}

	/** Returns the server path of the source. */
	public String getServerItem() {
		return serverItem;
	}

	/** Returns the first change set of the merged range. */
	public int getVersionFrom() {
		return versionFrom;
	}
}
