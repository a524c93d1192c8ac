package org.solmerio.engine.index.migration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * {@link IStorageSystem} implementation that on opening stores decorates those
 * opened stores w/ {@link IStore} implementations which take care of migrating old persistent data
 * which lies in the target storage system.
 * <p>
 * Depending on the registered migrator, several migration implementations are used (e.g. {@link PointwiseMigratingStore} or
 * {@link BatchMigratingStore}). Batch migrations are only performed on {@link #batchMigrate()}.
 */
public class MigratingStorageSystem implements IStorageSystem {

	/** All the batch-migrating stores that wait for the batch migration. */
	private final List<BatchMigratingStore> batchMigratingStores = new ArrayList<>();

	/** All the multi-store-migrating storage systems by their names. */
	private final Map<String, MultiStoreMigratingStorageSystem> multiStoreMigratingStorageSystemByName = new HashMap<>();

	/**
	 * Keyed by store name. A name without an entry is opened with no decoration other than the
	 * general migrator.
	 */
	private final Map<String, IStorageMigrator> storageMigrators;

	/**
	 * Possibly existing general migrator that migrates each entry as it comes.
	 */
	private final IPointwiseStorageMigrator generalMigrator;

	/**
	 * Supplies the temporary stores used by batch and multi-store migrations.
	 */
	private final IFactory<IStore, StorageException> tempStoreFactory;

	/**
	 * The target storage system to which to migrate.
	 */
	private final IStorageSystem targetStorageSystem;

	/** Constructor. */
	protected MigratingStorageSystem(EStorageSystemVersion storageSystemVersion,
			IStorageSystem targetStorageSystem,
			IFactory<IStore, StorageException> tempStoreFactory,
			Map<String, IStorageMigrator> storageMigrators,
			IPointwiseStorageMigrator generalMigrator) {
		this.targetStorageSystem = targetStorageSystem;
		this.generalMigrator = generalMigrator;
		this.tempStoreFactory = tempStoreFactory;
		this.storageMigrators = storageMigrators;

		// The general migrator and all per-store migrators must belong to this storage system's
		// version; a mismatch fails the assertion.
		if (generalMigrator != null) {
			CCSMAssert.isTrue(generalMigrator.getVersion() == storageSystemVersion, () -> "Storage system version of general migrator " + generalMigrator.getVersion() + " and storage system version of the migrating storage system " + storageSystemVersion + " must match ");	
		}
		storageMigrators.values().forEach((storageMigrator) ->
			CCSMAssert.isTrue(storageMigrator.getVersion() == storageSystemVersion, () -> "Storage system version of storage migrator " + storageMigrator.getVersion() + " and storage system version of the migrating storage system " + storageSystemVersion + " must match ")
		);
	}

	/**
	 * Migrate all open batch-migrating stores and multi-store-migrating storage
	 * systems.
	 */
	public void batchMigrate() throws StorageException {
		// Only stores opened through openStore are listed, so stores that were never opened are
		// not batch migrated. Simple batch stores run before the multi-store systems.
		for (BatchMigratingStore batchMigratingStore : batchMigratingStores) {
			batchMigratingStore.batchMigrate();
		}
		// A system shared by several input stores is listed under each name, but migrates once.
		for (MultiStoreMigratingStorageSystem storageSystem : new HashSet<>(multiStoreMigratingStorageSystemByName.values())) {
			storageSystem.batchMigrate();
		}
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String name) throws StorageException {
		// Null when no migrator is registered for this name. Null fails both instanceof checks and
		// leads to the plain target store.
		IStorageMigrator storageMigrator = storageMigrators.get(name);

		IStore migratedStore;
		if (storageMigrator instanceof IMultiStoreMigrator) {
			migratedStore = getMultiStoreMigratingStore(name, (IMultiStoreMigrator) storageMigrator);
		} else {
			migratedStore = getSimpleMigratingStore(name, storageMigrator);
		}

		// The general migrator is the outermost layer, so it applies to every store opened here,
		// including multi-store ones.
		if (generalMigrator != null) {
			migratedStore = new PointwiseMigratingStore(migratedStore, generalMigrator);
		}

		return migratedStore;
	}

	/**
	 * Returns the store from either a new or existing multi store migrating
	 * storage system, which is shared by all its input stores.
	 */
	private IStore getMultiStoreMigratingStore(String storeName, IMultiStoreMigrator multiStoreMigrator) throws StorageException {
		// The system is registered under every input store name, so opening another input of the
		// same migrator reuses it instead of creating a second one.
		MultiStoreMigratingStorageSystem storageSystem = multiStoreMigratingStorageSystemByName.get(storeName);
		if (storageSystem == null) {
			storageSystem = new MultiStoreMigratingStorageSystem(multiStoreMigrator, targetStorageSystem, tempStoreFactory);
			for (String inputStoreName : multiStoreMigrator.getInputStoreNames()) {
				multiStoreMigratingStorageSystemByName.put(inputStoreName, storageSystem);
			}
		}
		return storageSystem.openStore(storeName);
	}

	/**
	 * Returns the store of the target storage system, decorated with a
	 * pointwise or batch migrating store if such a migrator is given.
	 */
	private IStore getSimpleMigratingStore(String name, IStorageMigrator storageMigrator) throws StorageException {
		IStore migratedStore = targetStorageSystem.openStore(name);

		if (storageMigrator instanceof IPointwiseStorageMigrator) {
			migratedStore = new PointwiseMigratingStore(migratedStore, (IPointwiseStorageMigrator) storageMigrator);
		} else if (storageMigrator instanceof IBatchStorageMigrator) {
			BatchMigratingStore batchMigratingStore = new BatchMigratingStore(tempStoreFactory, migratedStore, (IBatchStorageMigrator) storageMigrator);
			// Nothing is migrated until batchMigrate is called. Until then, writes go into the
			// temporary source store.
			batchMigratingStores.add(batchMigratingStore);
			migratedStore = batchMigratingStore;
		}
		return migratedStore;
	}

	/** Not supported. */
	public void removeStore(String storeName) {
		throw new UnsupportedOperationException();
	}

	/** Not supported. */
	@Override
	public void close() {
		throw new UnsupportedOperationException();
	}

}
