package org.solmerio.engine.persistence.store;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides partitions of a single storage system as storage systems of their
 * own: the store <code>s</code> of partition <code>p</code> is the store
 * <code>p/s</code> of the underlying system. The stores of each partition are
 * recorded in the store {@link #PARTITION_REGISTRY_STORE}, so a partition can
 * be removed with all its stores, also after a restart.
 */
public class PartitionedStorageSystemProvider implements IStorageSystemProvider {

	/** Name of the store recording the stores of all partitions. */
	private static final String PARTITION_REGISTRY_STORE = "__partition_stores__";

	/** Separator between partition and store names. */
	private static final String SEPARATOR = "/";

	/** The underlying storage system. */
	private final IStorageSystem storageSystem;

	/** The store recording the stores of all partitions. */
	private final IStore registry;

	/** The opened partitions by name. */
	private final Map<String, IStorageSystem> partitions = new ConcurrentHashMap<>();

	/** Constructor. */
	public PartitionedStorageSystemProvider(IStorageSystem storageSystem) throws StorageException {
		this.storageSystem = storageSystem;
		this.registry = storageSystem.openStore(PARTITION_REGISTRY_STORE);
	}

	/** {@inheritDoc} */
	@Override
	public IStorageSystem openStorageSystem(String partitionName) {
		return partitions.computeIfAbsent(partitionName, Partition::new);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void removeStorageSystem(String partitionName) throws StorageException {
		partitions.remove(partitionName);
		byte[] prefix = registryKey(partitionName, "");
		List<byte[]> keys = new ArrayList<>();
		registry.scanKeys(prefix, (key, value) -> keys.add(key));
		for (byte[] key : keys) {
			storageSystem.removeStore(new String(key, StandardCharsets.UTF_8));
		}
		registry.remove(keys);
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws StorageException {
		partitions.clear();
		storageSystem.close();
	}

	/** Returns the key of a store of a partition in the registry, which is also its full name. */
	private static byte[] registryKey(String partitionName, String storeName) {
		return (partitionName + SEPARATOR + storeName).getBytes(StandardCharsets.UTF_8);
	}

	/** A partition of the underlying storage system. */
	private class Partition implements IStorageSystem {

		/** Name of the partition. */
		private final String name;

		/** Constructor. */
		public Partition(String name) {
			this.name = name;
		}

		/** {@inheritDoc} */
		@Override
		public IStore openStore(String storeName) throws StorageException {
			byte[] key = registryKey(name, storeName);
			synchronized (PartitionedStorageSystemProvider.this) {
				if (registry.get(key) == null) {
					registry.put(key, new byte[0]);
				}
			}
			return storageSystem.openStore(name + SEPARATOR + storeName);
		}

		/** {@inheritDoc} */
		@Override
		public void removeStore(String storeName) throws StorageException {
			synchronized (PartitionedStorageSystemProvider.this) {
				registry.remove(registryKey(name, storeName));
				storageSystem.removeStore(name + SEPARATOR + storeName);
			}
		}

		/** Nothing to close: the underlying system is closed with the provider. */
		@Override
		public void close() {
			// nothing to do
		}
	}
}
