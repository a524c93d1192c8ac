/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** How far below an item a request reaches. */
public enum RecursionType {

	/** The item only. */
	NONE,

	/** The item and its children. */
	ONE_LEVEL,

	/** The item and everything below it. */
	FULL
}
