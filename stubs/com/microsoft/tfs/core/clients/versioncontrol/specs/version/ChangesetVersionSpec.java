/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

/** The version of a change set. */
public class ChangesetVersionSpec extends VersionSpec {

	/** The change set. */
	private final int changeset;

	/** Constructor. */
	public ChangesetVersionSpec(int changeset) {
		this.changeset = changeset;
	}

	/** Returns the change set. */
	public int getChangeset() {
		return changeset;
	}
}
