/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
 */
package com.microsoft.tfs.core.config.persistence;

import com.microsoft.tfs.core.persistence.FilesystemPersistenceStore;

/** Where a connection keeps its cache, configuration and logs. */
public interface PersistenceStoreProvider {

	/** Returns the store of the cache. */
	FilesystemPersistenceStore getCachePersistenceStore();

	/** Returns the store of the configuration. */
	FilesystemPersistenceStore getConfigurationPersistenceStore();

	/** Returns the store of the logs. */
	FilesystemPersistenceStore getLogPersistenceStore();
}
