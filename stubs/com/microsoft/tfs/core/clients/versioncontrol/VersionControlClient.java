/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
 */
package com.microsoft.tfs.core.clients.versioncontrol;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.TfsUnavailableException;

/** Client of TFS version control; the stand-in has no server to ask. */
public class VersionControlClient {

	/** Returns the connection. */
	public TFSTeamProjectCollection getConnection() {
		throw new TfsUnavailableException();
	}

	/** Returns the id of the latest change set. */
	public int getLatestChangesetID() {
		throw new TfsUnavailableException();
	}
}
