package org.solmerio.engine.persistence.store.transaction;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Storage system whose stores are {@link TransactionalStore}s: their writes
 * reach the underlying storage system on {@link #commit()} only.
 */
public class TransactionalStorageSystem extends DelegatingStorageSystemBase {

	/** Creates the stores that hold the changes. */
	private final IFactory<IStore, StorageException> changeStoreFactory;

	/** The opened stores by name. */
	private final Map<String, TransactionalStore> stores = new HashMap<>();

	/** Constructor with the changes held in memory. */
	public TransactionalStorageSystem(IStorageSystem storageSystem) {
		this(storageSystem, InMemoryStore::new);
	}

	/** Constructor. */
	public TransactionalStorageSystem(IStorageSystem storageSystem,
			IFactory<IStore, StorageException> changeStoreFactory) {
		super(storageSystem);
		this.changeStoreFactory = changeStoreFactory;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized IStore openStore(String storeName) throws StorageException {
		TransactionalStore store = stores.get(storeName);
		if (store == null) {
			store = new TransactionalStore(super.openStore(storeName), changeStoreFactory.create());
			stores.put(storeName, store);
		}
		return store;
	}

	/** Removes the store at once, with its pending changes. */
	@Override
	public synchronized void removeStore(String storeName) throws StorageException {
		TransactionalStore store = stores.remove(storeName);
		if (store != null) {
			store.rollback();
		}
		super.removeStore(storeName);
	}

	/** Writes the changes of all stores to the underlying storage system. */
	public synchronized void commit() throws StorageException {
		for (TransactionalStore store : stores.values()) {
			store.commit();
		}
	}

	/** Drops the changes of all stores. */
	public synchronized void rollback() throws StorageException {
		for (TransactionalStore store : stores.values()) {
			store.rollback();
		}
	}
}
