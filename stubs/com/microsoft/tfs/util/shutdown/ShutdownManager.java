/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.util.shutdown;

/** Stops the background work of the library once no connection is open; the stand-in has none. */
public class ShutdownManager {

	/** The instance. */
	private static final ShutdownManager INSTANCE = new ShutdownManager();

	/** Returns the instance. */
	public static ShutdownManager getInstance() {
		return INSTANCE;
	}

	/** Stops the background work. */
	public void shutdown() {
		// no background work is running
	}
}
