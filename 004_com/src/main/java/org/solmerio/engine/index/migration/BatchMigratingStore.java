package org.solmerio.engine.index.migration;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * A store that batch migrates its contents (in the caller thread) between a
 * source and target store. This means that on call of
 * {@link #batchMigrate()} this store will invoke the underlying
 * {@link IBatchStorageMigrator} that migrates an underlying temporary target
 * store from this source store and after migration has finished
 * copies the result to the final target store.
 */
/* package */class BatchMigratingStore extends DelegatingStore {

	/**
	 * The migrator reads from this store and writes into the temporary target store, never
	 * straight into the final target.
	 */
	private final IBatchStorageMigrator migrator;

	private final IStore temporaryTargetStore;
	private final IStore targetStore;

	/** Constructor. */
	public BatchMigratingStore(IFactory<IStore, StorageException> tempStoreFactory, IStore targetStore,
			IBatchStorageMigrator migrator) throws StorageException {
		// Callers write the unmigrated data into this first temporary store. A second, separate
		// temporary store receives the migrator's output.
		super(tempStoreFactory.create());
		this.temporaryTargetStore = tempStoreFactory.create();
		this.targetStore = targetStore;
		this.migrator = migrator;
	}

	/** Migrates all data in a synchronous fashion and copies it to the target store. */
	public void batchMigrate() throws StorageException {
		migrator.migrate(this, temporaryTargetStore);
		// Runs only after migrate returned normally. If migration throws, the final target store
		// is left untouched.
		StorageUtils.copyStore(temporaryTargetStore, targetStore);
	}

}
