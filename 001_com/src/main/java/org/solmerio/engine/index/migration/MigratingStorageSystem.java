package org.solmerio.engine.index.migration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * A storage system that targets a storage system of the current version and
 * provides old stores upon request.
 */
public class MigratingStorageSystem implements IStorageSystem {

	/** Stores that are migrated in batch when {@link #batchMigrate()} is called. */
	private final List<BatchMigratingStore> batchMigratingStores = new ArrayList<BatchMigratingStore>();

	/**
	 * MultiStoreMigratingStorageSystems which are used for batch migration.
	 * Entries will be filled when first requesting a store from the
	 * MultiStoreMigratingStorageSystem, stored by every input store name
	 * associated to the storage system, and will be migrated after the stores
	 * in batchMigratingStores.
	 */
	private final Map<String, MultiStoreMigratingStorageSystem> multiStoreMigratingStorageSystemByName = new HashMap<String, MultiStoreMigratingStorageSystem>();

	/** Maps store name to migrator. */
	private final Map<String, IStorageMigrator> storageMigrators;

	/**
	 * A migrator that is applied pointwise to all stores after their
	 * corresponding pointwise migration (if there was one).
	 */
	private final IPointwiseStorageMigrator generalMigrator;

	/**
	 * Factory to create temporary stores for batch migration and
	 * multi-store-migration.
	 */
	private final IFactory<IStore, StorageException> tempStoreFactory;

	/** The storage system for the current storage system version. */
	private final IStorageSystem targetStorageSystem;

	/** Target schema of the index store. */
	private final IndexSchema schema;

	/**
	 * Constructor.
	 * 
	 * @param storageSystemVersion
	 *            Version of the current storage system. Used to verify that
	 *            every registered migrator is of this version.
	 * @param targetStorageSystem
	 *            The storage system for the current storage system version.
	 * @param tempStoreFactory
	 *            Factory to use for temporary stores.
	 * @param storageMigrators
	 *            Maps store names to their migrators.
	 * @param generalMigrator
	 *            the general migrator, which is applied pointwise to all
	 *            stores. Can be {@code null}.
	 */
	protected MigratingStorageSystem(EStorageSystemVersion storageSystemVersion,
			IStorageSystem targetStorageSystem,
			IndexSchema schema,
			IFactory<IStore, StorageException> tempStoreFactory,
			Map<String, IStorageMigrator> storageMigrators,
			IPointwiseStorageMigrator generalMigrator) {
		this.targetStorageSystem = targetStorageSystem;
		this.generalMigrator = generalMigrator;
		this.tempStoreFactory = tempStoreFactory;
		this.storageMigrators = storageMigrators;
		this.schema = schema;

		// The general migrator is optional. When present, it must target the same version as this
		// storage system.
		if (generalMigrator != null) {
			CCSMAssert.isTrue(generalMigrator.getVersion() == storageSystemVersion,
					() -> "Storage system version of general migrator "
							+ generalMigrator.getVersion()
							+ " and storage system version of the migrating storage system "
							+ storageSystemVersion + " must match ");
		}

		// Every registered migrator must also target storageSystemVersion. Otherwise the assertion
		// fails in the constructor.
		storageMigrators.values().forEach(storageMigrator -> {
			CCSMAssert.isTrue(
					storageMigrator.getVersion() == storageSystemVersion,
					() -> "Storage system version of storage migrator "
							+ storageMigrator.getVersion()
							+ " and storage system version of the migrating storage system "
							+ storageSystemVersion + " must match ");
		});
	}

	/** Batch migrate all stores. */
	public void batchMigrate() throws StorageException {
		// Single-store batch migrations always run before the multi-store systems.
		for (BatchMigratingStore batchMigratingStore : batchMigratingStores) {
			batchMigratingStore.batchMigrate();
		}

		for (MultiStoreMigratingStorageSystem storageSystem : new HashSet<>(multiStoreMigratingStorageSystemByName
				.values())) {
			storageSystem.batchMigrate();
		}
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String name) throws StorageException {
		// A store without a registered migrator gets null here. It falls through to
		// getSimpleMigratingStore and is returned unwrapped.
		IStorageMigrator storageMigrator = storageMigrators.get(name);
		IStore migratedStore;
		if (storageMigrator instanceof IMultiStoreMigrator) {
			migratedStore = getMultiStoreMigratingStore(name, (IMultiStoreMigrator) storageMigrator);
		} else {
			migratedStore = getSimpleMigratingStore(name, storageMigrator);
		}
		// The general migrator wraps outermost, so it is applied after any store-specific
		// migration.
		if (generalMigrator != null) {
			migratedStore = new PointwiseMigratingStore(migratedStore, generalMigrator);
		}
		return migratedStore;
	}

	/**
	 * Get or create a {@link MultiStoreMigratingStorageSystem} and open the
	 * specified store from the storage system.
	 */
	private IStore getMultiStoreMigratingStore(String storeName, IMultiStoreMigrator multiStoreMigrator)
			throws StorageException {
		MultiStoreMigratingStorageSystem storageSystem = multiStoreMigratingStorageSystemByName
				.get(storeName);
		// One system is shared by all input stores of a migrator. It is registered under each
		// input store name, so opening any of them reuses the same temporary stores.
		if (storageSystem == null) {
			storageSystem = new MultiStoreMigratingStorageSystem(multiStoreMigrator,
					targetStorageSystem, tempStoreFactory);
			for (String inputStoreName : multiStoreMigrator.getInputStoreNames()) {
				multiStoreMigratingStorageSystemByName.put(inputStoreName, storageSystem);
			}
		}
		// The returned store is temporary. Data written to it reaches the target system only when
		// batchMigrate runs.
		return storageSystem.openStore(storeName);
	}

	/**
	 * Create a simple migrating store on top of the store opened from the
	 * {@link #targetStorageSystem}. Depending on the type of migrator:
	 * <ul>
	 * <li>for no migrator, the target store is returned unchanged
	 * 
	 * <li>for a pointwise migrator, the target store is wrapped in a
	 * {@link PointwiseMigratingStore}
	 * 
	 * <li>for a batch migrator, a corresponding {@link BatchMigratingStore} is
	 * added to {@link #batchMigratingStores}.
	 * </ul>
	 */
	private IStore getSimpleMigratingStore(String name, IStorageMigrator storageMigrator)
			throws StorageException {
		IStore migratedStore;
		// The target store is opened even for batch migrators, because the BatchMigratingStore
		// copies its result into it later.
		migratedStore = targetStorageSystem.openStore(name);
		if (storageMigrator instanceof IPointwiseStorageMigrator) {
			migratedStore = new PointwiseMigratingStore(migratedStore, (IPointwiseStorageMigrator) storageMigrator);
		} else if (storageMigrator instanceof IBatchStorageMigrator) {
			BatchMigratingStore batchMigratingStore =
					new BatchMigratingStore(tempStoreFactory, migratedStore, name, schema, (IBatchStorageMigrator) storageMigrator);
			// Each store created here is registered so that batchMigrate processes it.
			batchMigratingStores.add(batchMigratingStore);
			migratedStore = batchMigratingStore;
		}
		return migratedStore;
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
