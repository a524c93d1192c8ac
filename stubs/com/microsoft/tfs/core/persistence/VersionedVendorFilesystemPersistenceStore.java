/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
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
