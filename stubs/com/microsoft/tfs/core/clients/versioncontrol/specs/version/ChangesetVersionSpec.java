/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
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
