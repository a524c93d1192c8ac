/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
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
