package org.solmerio.engine.index.migration;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** A migrator that reads several stores and writes several (other) stores. */
public interface IMultiStoreMigrator extends IStorageMigrator {

	/** Returns the names of the stores read. */
	Set<String> getInputStoreNames();

	/** Returns the names of the stores written. */
	Set<String> getOutputStoreNames();

	/** Migrates the input stores into the output stores, both given by name. */
	void migrate(Map<String, IStore> inputStores, Map<String, IStore> outputStores) throws StorageException;
}
