package org.solmerio.engine.index.migration;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/**
 * Implementation of {@link InMemoryStore} that, upon invocation of
 * {@link #batchMigrate()}, will migrate its contents and place them in the
 * target {@link IStore}
 */
class BatchMigratingStore extends InMemoryStore {

	/** Migrator that is being used */
	private final IBatchStorageMigrator migrator;

	/** Target store of this migrator */
	private IStore targetStore;

	/** Creates a new store that uses the given migrator during commit */
	public BatchMigratingStore(IStore targetStore, IBatchStorageMigrator migrator) {
		this.targetStore = targetStore;
		this.migrator = migrator;
	}

	/**
	 * Migrates the in-memory contents into the target store and clears the
	 * in-memory representation.
	 */
	public void batchMigrate() throws StorageException {
		// An empty store returns early, so the migrator is never called when nothing was written
		// since the last flush.
		if (isEmpty()) {
			return;
		}

		migrator.migrate(this, targetStore);

		// Clearing only after a successful migrate keeps the data if migrate throws; afterwards a
		// repeated call hits the empty check and does nothing.
		clear();
	}

}
