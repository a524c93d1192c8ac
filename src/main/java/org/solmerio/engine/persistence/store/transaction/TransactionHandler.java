/*
 * Adds transactions to storage systems by wrapping each opened partition in a
 * TransactionalStorageSystem and remembering it by name in openPartitions. The provider returned
 * by decorate is the only place that fills or empties that map, and commit and rollback then walk
 * every partition it holds. All access to the map is guarded by the handler's own monitor.
 */
package org.solmerio.engine.persistence.store.transaction;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Handler for transactions.
 */
public class TransactionHandler {

	/** Open partitions by name */
	private final Map<String, TransactionalStorageSystem> openPartitions = new HashMap<>();

	/** Factory for creating temporary stores */
	private final IFactory<IStore, StorageException> tempStoreCreator;

	/** Constructor using in-memory temporary stores. */
	public TransactionHandler() {
		// Temporary stores default to InMemoryStore instances, built through its constructor.
		this(InMemoryStore::new);
	}

	/** Constructor. */
	public TransactionHandler(IFactory<IStore, StorageException> tempStoreCreator) {
		this.tempStoreCreator = tempStoreCreator;
	}

	/**
	 * Commits the current transaction. Writes all changes to the stores.
	 */
	public synchronized void commit() throws StorageException {
		// HashMap gives no fixed order; if one partition's commit throws, the partitions not yet
		// reached stay uncommitted.
		for (TransactionalStorageSystem store : openPartitions.values()) {
			store.commit();
		}
	}

	/**
	 * Rollback to the state before calling commit the last time.
	 */
	public synchronized void rollback() throws StorageException {
		for (TransactionalStorageSystem store : openPartitions.values()) {
			store.rollback();
		}
	}

	/** Decorates a {@link IStorageSystemProvider} to add transactions */
	public IStorageSystemProvider decorate(IStorageSystemProvider storageSystemProvider) {
		return new IStorageSystemProvider() {

			@Override
			public IStorageSystem openStorageSystem(String mainPartitionName) throws StorageException {
				// Uses the same monitor as commit and rollback, so no partition is added while
				// they iterate.
				synchronized (TransactionHandler.this) {
					TransactionalStorageSystem partition = openPartitions.get(mainPartitionName);
					// Reopening a name returns the cached wrapper, so commit and rollback see one
					// wrapper per name.
					if (partition == null) {
						partition = new TransactionalStorageSystem(
								storageSystemProvider.openStorageSystem(mainPartitionName), tempStoreCreator);
						openPartitions.put(mainPartitionName, partition);
					}
					return partition;
				}
			}

			@Override
			public void removeStorageSystem(String projectName) throws StorageException {
				synchronized (TransactionHandler.this) {
					// Once unmapped, the partition is skipped by later commits and rollbacks. The
					// wrapped provider is called after the lock is released.
					openPartitions.remove(projectName);
				}
				storageSystemProvider.removeStorageSystem(projectName);
			}

			@Override
			public void close() throws StorageException {
				storageSystemProvider.close();
			}
		};

	}
}
