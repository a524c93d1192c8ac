package org.solmerio.engine.persistence.store.util;

import java.util.concurrent.atomic.AtomicLong;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/** Creates new, empty stores with unique names in a storage system (e.g. temporary stores for migrations). */
public class StoreFactory implements IFactory<IStore, StorageException> {

	/** Prefix of the names of the created stores. */
	private static final String STORE_NAME_PREFIX = "tmp-store-";

	/** The storage system the stores are created in. */
	private final IStorageSystem storageSystem;

	/** Counter for unique store names. */
	private static final AtomicLong counter = new AtomicLong();

	/** Constructor. */
	public StoreFactory(IStorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public IStore create() throws StorageException {
		String name = STORE_NAME_PREFIX + counter.incrementAndGet();
		storageSystem.removeStore(name);
		return storageSystem.openStore(name);
	}
}
