/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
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
