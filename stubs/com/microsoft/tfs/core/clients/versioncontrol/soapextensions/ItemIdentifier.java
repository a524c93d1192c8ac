/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;

/** An item at a version. */
public class ItemIdentifier {

	/** The server path. */
	private final String item;

	/** The version; null for the latest. */
	private final VersionSpec version;

	/** The deletion id. */
	private final int deletionId;

	/** Constructor of the latest version. */
	public ItemIdentifier(String item) {
		this(item, null, 0);
	}

	/** Constructor. */
	public ItemIdentifier(String item, VersionSpec version, int deletionId) {
		this.item = item;
		this.version = version;
		this.deletionId = deletionId;
	}

	/** Returns the server path. */
	public String getItem() {
		return item;
	}

	/** Returns the version; null for the latest. */
	public VersionSpec getVersion() {
		return version;
	}

	/** Returns the deletion id. */
	public int getDeletionID() {
		return deletionId;
	}
}
