/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.persistence;

import java.io.File;

/** A directory in which a connection keeps data. */
public class FilesystemPersistenceStore {

	/** The directory. */
	private final File directory;

	/** Constructor. */
	public FilesystemPersistenceStore(File directory) {
		this.directory = directory;
	}

	/** Returns the directory. */
	public File getStoreFile() {
		return directory;
	}
}
