/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Which items a request returns by their deletion. */
public enum DeletedState {

	/** Items that are not deleted. */
	NON_DELETED
}
