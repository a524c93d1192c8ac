package org.solmerio.engine.persistence.store.mem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.base.StorageSystemBase;

/** Storage system whose stores live in memory only; nothing is persisted. */
public class InMemoryStorageSystem extends StorageSystemBase {

	/** The stores by name. */
	private final Map<String, InMemoryStore> stores = new ConcurrentHashMap<>();

	/** Provider of the stores' locks. */
	private final ILockProvider lockProvider;

	/**
	 * Constructor.
	 * 
	 * @param lockProvider
	 *            the provider of the stores' locks; <code>null</code> for locks
	 *            local to this process.
	 */
	public InMemoryStorageSystem(ILockProvider lockProvider) {
		if (lockProvider == null) {
			lockProvider = new LocalLockProvider();
		}
		this.lockProvider = lockProvider;
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String storeName) {
		return stores.computeIfAbsent(storeName,
				name -> new InMemoryStore(lockName -> lockProvider.obtainLock(name + "/" + lockName)));
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String storeName) {
		InMemoryStore store = stores.remove(storeName);
		if (store != null) {
			store.clear();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		stores.clear();
	}
}
