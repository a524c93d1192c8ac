package org.solmerio.engine.persistence.store;

/** Provides named storage systems, e.g. one per project partition. */
public interface IStorageSystemProvider {

	/** Opens (and creates if needed) the storage system of the given name. */
	IStorageSystem openStorageSystem(String storageSystemName) throws StorageException;

	/** Removes the storage system of the given name with all its content. */
	void removeStorageSystem(String storageSystemName) throws StorageException;

	/** Closes the provider and all storage systems. */
	void close() throws StorageException;
}
