/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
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
