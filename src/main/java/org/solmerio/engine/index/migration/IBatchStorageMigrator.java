package org.solmerio.engine.index.migration;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Interface for migrating a storage system in batch. */
public interface IBatchStorageMigrator extends IStorageMigrator {

	/**
	 * Migrate data from an old store to a new store. The method should read
	 * data from the old store and write transformed data to the new store.
	 */
	public void migrate(IStore inputStore, IStore outputStore) throws StorageException;

}
