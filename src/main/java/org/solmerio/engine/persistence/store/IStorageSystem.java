package org.solmerio.engine.persistence.store;

/** A storage system holds named stores. */
public interface IStorageSystem {

	/** Opens (and creates if needed) the store of the given name. */
	IStore openStore(String storeName) throws StorageException;

	/** Removes the store of the given name with all its content. */
	void removeStore(String storeName) throws StorageException;

	/** Closes the storage system. */
	void close() throws StorageException;
}
