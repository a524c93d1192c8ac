/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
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
