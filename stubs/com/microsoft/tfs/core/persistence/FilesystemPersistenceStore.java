/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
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
