/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
 */
package com.microsoft.tfs.core.persistence;

import java.io.File;

/** A persistence directory with child directories. */
public class VersionedVendorFilesystemPersistenceStore extends FilesystemPersistenceStore {

	/** Constructor. */
	public VersionedVendorFilesystemPersistenceStore(File directory) {
		super(directory);
	}

	/** Returns the child store of the given name. */
	public FilesystemPersistenceStore getChildStore(String name) {
		return new VersionedVendorFilesystemPersistenceStore(new File(getStoreFile(), name));
	}
}
