package org.solmerio.engine.index.migration;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * A storage system that uses a {@link IMultiStoreMigrator} to migrate stores of
 * version N-1 to be of version N. The migration is done in batch when
 * {@link #batchMigrate()} is called.
 */
public class MultiStoreMigratingStorageSystem implements IStorageSystem {
	/** Migrator. */
	private final IMultiStoreMigrator multiStoreMigrator;
	/** Target storage system for the migrated stores (storage system version N). */
	private final IStorageSystem targetStorageSystem;
	/** Temporary input stores handed out on opening and read by {@link #multiStoreMigrator}. */
	private final Map<String, IStore> temporaryInputStores;
	/** Temporary target stores for the migration. */
	private final Map<String, IStore> temporaryOutputStores;

	/** Constructor. */
	public MultiStoreMigratingStorageSystem(
			IMultiStoreMigrator multiStoreMigrator,
			IStorageSystem targetStorageSystem,
			IFactory<IStore, StorageException> tempStoreFactory)
					throws StorageException {

		this.multiStoreMigrator = multiStoreMigrator;
		this.targetStorageSystem = targetStorageSystem;
		temporaryInputStores = new HashMap<String, IStore>();
		temporaryOutputStores = new HashMap<String, IStore>();
		// One temporary store is created per input name, eagerly, when the system is constructed.
		for (String storeName : multiStoreMigrator.getInputStoreNames()) {
			temporaryInputStores.put(storeName, tempStoreFactory.create());
		}
		for (String storeName : this.multiStoreMigrator.getOutputStoreNames()) {
			temporaryOutputStores.put(storeName, tempStoreFactory.create());
		}
	}

	/** Batch migrate the input stores. */
	public void batchMigrate() throws StorageException {
		// The migrator sees all input stores at once, so it must run only after every input store
		// has been filled.
		multiStoreMigrator.migrate(temporaryInputStores, temporaryOutputStores);
		// Only the output stores named by the migrator are copied. Each target store is opened at
		// copy time.
		for (String storeName : multiStoreMigrator.getOutputStoreNames()) {
			StorageUtils.copyStore(temporaryOutputStores.get(storeName),
					targetStorageSystem.openStore(storeName));
		}
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String name) throws StorageException {
		// Only input store names can be opened. An unknown name, including an output store name,
		// throws instead of returning null.
		if (!temporaryInputStores.containsKey(name)) {
			throw new StorageException("Unknown store: " + name);
		}
		return temporaryInputStores.get(name);
	}

	/** {@inheritDoc} */
	public void removeStore(String storeName) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		throw new UnsupportedOperationException();
	}

}
