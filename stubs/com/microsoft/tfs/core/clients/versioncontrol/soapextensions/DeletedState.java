/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Which items a request returns by their deletion. */
public enum DeletedState {

	/** Items that are not deleted. */
	NON_DELETED,

	/** Deleted items. */
	DELETED,

	/** All items. */
	ANY
}
