/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
 */
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

/** The latest version. */
public final class LatestVersionSpec extends VersionSpec {

	/** The instance. */
	public static final LatestVersionSpec INSTANCE = new LatestVersionSpec();

	/** Constructor. */
	private LatestVersionSpec() {
		// one instance
	}
}
