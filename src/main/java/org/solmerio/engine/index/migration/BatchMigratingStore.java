package org.solmerio.engine.index.migration;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Store whose contents are migrated in batch. The store delegates to a
 * temporary store created by the factory. When {@link #batchMigrate()} is
 * called, data will be migrated from this store to
 * {@link #temporaryTargetStore}. Once finished, {@link #temporaryTargetStore}
 * will be copied into the final {@link #targetStore}.
 */
/* package */class BatchMigratingStore extends DelegatingStore {

	/** Migrator reading input data from this store and writing to {@link #temporaryTargetStore}. */
	private final IBatchStorageMigrator migrator;
	/** Store that the migrator writes into. */
	private final IStore temporaryTargetStore;
	/** Final store into which the migrated data is copied. */
	private final IStore targetStore;
	/** Name of targetStore */
	private final String targetStoreName;
	/** Schema of the target index. */
	private final IndexSchema targetSchema;
	
	/** Constructor. */
	public BatchMigratingStore(IFactory<IStore, StorageException> tempStoreFactory,
			IStore targetStore, String targetStoreName,
			IndexSchema targetSchema,
			IBatchStorageMigrator migrator) throws StorageException {
		// Two separate temporary stores are needed. This store, as the delegate, receives the old
		// data before migration, and the second one receives the migrator output.
		super(tempStoreFactory.create());
		this.temporaryTargetStore = tempStoreFactory.create();
		this.targetStore = targetStore;
		this.migrator = migrator;
		this.targetSchema = targetSchema;
		this.targetStoreName = targetStoreName;
	}

	/** Constructor for a target store without schema (its head commit pointers are kept). */
	public BatchMigratingStore(IFactory<IStore, StorageException> tempStoreFactory, IStore targetStore,
			IBatchStorageMigrator migrator) throws StorageException {
		this(tempStoreFactory, targetStore, null, null, migrator);
	}

	/**
	 * Migrate the contents of this store to {@link #temporaryTargetStore} and
	 * copy the result into {@link #targetStore}.
	 */
	public void batchMigrate() throws StorageException {
		// The migrator writes only into the temporary store. If it throws, the copy below never
		// runs and targetStore is left unchanged.
		migrator.migrate(this, temporaryTargetStore);
		StorageUtils.copyStore(temporaryTargetStore, targetStore);
		
		// This runs only after the copy, so the head commit pointers are recalculated over the
		// migrated data in the target store.
		if (targetSchema != null && isBranchedStore()) {
			IStore branchStore = applyStoreOptions();
			BranchedStoreUtils.recalculateHeadCommitPointers(branchStore);
		}
	}
	
	/** Wrap the target store with all the store options from the index schema. */
	private IStore applyStoreOptions() throws StorageException {
		return targetSchema.applyStoreOptions(
				targetSchema.getEntry(targetStoreName), targetStore, true, null);
	}
	
	/** Returns true if the target store is branched. */
	private boolean isBranchedStore() throws StorageException {
		SchemaEntry schemaEntry = targetSchema.getEntry(targetStoreName);
		// A store without a schema entry is an error. It is not treated as unbranched.
		if(schemaEntry == null) {
			throw new StorageException("No schema entry found for store " + targetStoreName);
		}
		return schemaEntry.usesOption(EStorageOption.BRANCHED); 
	}
}
