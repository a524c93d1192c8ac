package org.solmerio.engine.index.migration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Global migrator that is responsible for registering and accumulating storage
 * migrators.
 */
public class StorageMigrator {

	/** Migrators that should be applied to global stores */
	private static final TwoDimHashMap<String, EStorageSystemVersion, IStorageMigrator> GLOBAL_MIGRATORS = new TwoDimHashMap<>();

	/** Migrators that should be applied to project stores */
	private static final TwoDimHashMap<String, EStorageSystemVersion, IStorageMigrator> PROJECT_MIGRATORS = new TwoDimHashMap<>();

	/**
	 * Stores for which a renaming has been declared first key is initially
	 * applicable store identifier, second key is the version in which the new
	 * identifier should be used, value is the new identifier.
	 */
	private static final TwoDimHashMap<String, EStorageSystemVersion, String> NEW_STORE_NAMES = new TwoDimHashMap<>();

	/**
	 * Stores that have been deleted from the system compared to the last
	 * version.
	 */
	private static final Set<String> STORE_DELETIONS = new HashSet<>();

	/** The version that defines the source from which we want to migrate */
	private final EStorageSystemVersion sourceVersion;

	/** Stores whose migration should occur after all store-local tasks completed */
	private final List<BatchMigratingStore> batchMigrators = new ArrayList<>();

	/**
	 * Registers a new migrator. Optimally, this method should be called as part
	 * of a static initialization block.
	 */
	public synchronized static void registerGlobalMigrator(String storeName,
			IStorageMigrator migrator) {
		// Fails an assertion if a migrator is already registered for this store name and version.
		registerMigrator(storeName, migrator, GLOBAL_MIGRATORS);
	}

	/**
	 * Registers a new project migrator. Optimally, this method should be called
	 * as part of a static initialization block.
	 */
	public synchronized static void registerProjectMigrator(String storeName,
			IStorageMigrator migrator) {
		registerMigrator(storeName, migrator, PROJECT_MIGRATORS);
	}

	/**
	 * Registers a declaration of a deletion of a store with the given name.
	 */
	public synchronized static void registerStoreDeletion(String storeName) {
		STORE_DELETIONS.add(storeName);
	}

	/**
	 * Returns true if a deletion has been registered for the store with the
	 * given identifier.
	 */
	public synchronized static boolean hasBeenDeleted(String storeName) {
		return STORE_DELETIONS.contains(storeName);
	}

	/**
	 * Registers a declaration of a store renaming. This means, that from the
	 * provided {@link EStorageSystemVersion} on, all calls that used to use the
	 * old store name (identifier) should be redirected to the new store
	 * identifier provided.
	 */
	public synchronized static void registerStoreRenaming(String storeName,
			EStorageSystemVersion targetVersion, String newStoreName) {
		// At most one renaming is allowed per store name and version.
		CCSMAssert.isTrue(NEW_STORE_NAMES.getValue(storeName,
				targetVersion) == null, "May not register multiple renamings for store " + storeName
						+ " in version " + targetVersion);
		// The new name may not itself be renamed in the same version, because getStoreName would
		// follow it again at that version.
		CCSMAssert.isTrue(NEW_STORE_NAMES.getValue(newStoreName,
				targetVersion) == null, "May not register circular renamings for store " + storeName
						+ " in version " + targetVersion);

		NEW_STORE_NAMES.putValue(storeName, targetVersion, newStoreName);
	}

	/**
	 * Determines the currently valid store identifier for a store identifier
	 * that has not yet been migrated to a given version of the storage system
	 * (as specified by source version).
	 */
	public synchronized static String getStoreName(String storeName,
			EStorageSystemVersion sourceVersion) {
		// Example: "a" renamed to "b" at V5 and "b" to "c" at V8. A source of V3 resolves "a" to
		// "b" at V5, then to "c" at V8. A source of V6 keeps "a", since its only renaming is
		// older.
		Map<EStorageSystemVersion, String> versionToNewName = NEW_STORE_NAMES
				.getSecondMap(storeName);

		// name never changed
		if (versionToNewName == null) {
			return storeName;
		}

		List<EStorageSystemVersion> versions = new ArrayList<>();
		versions.addAll(versionToNewName.keySet());
		// Enum order is declaration order, so the earliest applicable renaming is followed first.
		Collections.sort(versions);

		for (EStorageSystemVersion other : versions) {
			// Renamings before the source version are not relevant
			if (other.ordinal() < sourceVersion.ordinal()) {
				continue;
			}

			// We found the version in which the store was renamed, so we return
			// its target: This name may itself have been renamed in another
			// version, so we determine its name recursively
			return getStoreName(versionToNewName.get(other), other);
		}

		// Every renaming is older than the source version, so the name stays as given.
		return storeName;
	}

	/** Generic store registration method */
	private static void registerMigrator(String storeName, IStorageMigrator migrator,
			TwoDimHashMap<String, EStorageSystemVersion, IStorageMigrator> migrators) {
		// The key is the migrator's own version. The chain applies it only when the source version
		// is older than that key.
		CCSMAssert.isTrue(migrators.getValue(storeName,
				migrator.getVersion()) == null,
				"May not register multiple migrators for store " + storeName
						+ " in version " + migrator.getVersion());

		migrators.putValue(storeName, migrator.getVersion(), migrator);
	}

	/**
	 * Creates a new storage migrator that provides access to the data at the
	 * source version, but should internally migrate data to the current
	 * migration version.
	 * 
	 * @param sourceVersion
	 *            version of the storage system from which data has been
	 *            generated. This version may not be newer than the current
	 *            version. This value may not be null.
	 */
	public StorageMigrator(EStorageSystemVersion sourceVersion) throws StorageException {
		CCSMAssert.isNotNull(sourceVersion);

		// A source equal to the current version is allowed and produces chains with no migrators.
		if (sourceVersion.ordinal() > EStorageSystemVersion.CURRENT_VERSION
				.ordinal()) {
			throw new StorageException(
					"Can not migrate from a version that is newer than the current version!");
		}

		this.sourceVersion = sourceVersion;
	}

	/**
	 * Executes all batch migrations. Decorated stores that implement batch
	 * migrations need to have this method called by their closing logic to make
	 * sure that their data is migrated.
	 */
	public void flushBatchMigrations() throws StorageException {
		// Batch migrations are executed in reverse order, so that migrations
		// that depend on outputs of earlier started migrations will read
		// migrated data. A fixed copy of the list is used for the flush
		// operations.
		List<BatchMigratingStore> reverseCopy;
		// The snapshot is taken under the lock that the chain builder also uses. Stores registered
		// during the flush are not part of this pass.
		synchronized (batchMigrators) {
			reverseCopy = CollectionUtils.reverse(batchMigrators);
		}
		// Within one chain, stores are registered newest version first, and each older stage
		// writes into the newer stages beneath it. Flushing in reverse lets the data that an older
		// stage writes be migrated again by a newer stage in the same pass.
		for (BatchMigratingStore migratingStore : reverseCopy) {
			migratingStore.batchMigrate();
		}
	}

	/** Decorates the given partitioned storage system */
	public PartitionedStorageSystem decorate(
			final PartitionedStorageSystem partitionedStorageSystem) {
		return new PartitionedStorageSystem(null) {

			@Override
			public IStorageSystem getPartition(String partitionName) throws StorageException {
				// Only the partition named "__global__" uses the global migrators. Every other
				// partition uses the project migrators.
				boolean global = "__global__".equals(partitionName);
				return StorageMigrator.this.decorate(partitionedStorageSystem.getPartition(partitionName), global);
			}
		};
	}

	/** Decorate the given storage system to deal with migration */
	private IStorageSystem decorate(final IStorageSystem storageSystem, final boolean global) {
		return new DelegatingStorageSystemBase(storageSystem) {

			/** Wraps the opened store into the migration store chain. */
			@Override
			public IStore openStore(String name) throws StorageException {
				// Each open builds a new chain, and any batch stores in it are registered for the
				// next flush.
				return createMigrationStoreChain(super.openStore(name), name, global);
			}
		};
	}

	/**
	 * Decorates the provided open storage with all migrators that have been
	 * registered for the given storage identifier
	 */
	private IStore createMigrationStoreChain(IStore store, String name, boolean global) {
		if (global) {
			return createMigrationStoreChain(store, name, GLOBAL_MIGRATORS);
		}
		return createMigrationStoreChain(store, name, PROJECT_MIGRATORS);
	}

	/**
	 * Decorates the provided open storage with all migrators that have been
	 * registered for the given storage identifier
	 */
	private IStore createMigrationStoreChain(IStore store, String storeName,
			TwoDimHashMap<String, EStorageSystemVersion, IStorageMigrator> availableMigrators) {
		// The loop covers versions from current down to source+1. For example, with source V32 and
		// current V34, migrators keyed V34 and V33 apply.
		List<IPointwiseStorageMigrator> pointwiseMigrators = new ArrayList<>();

		// Iterate over all versions newer than the source version, from the
		// current version downwards.
		for (int i = EStorageSystemVersion.CURRENT_VERSION
				.ordinal(); i > sourceVersion.ordinal(); i--) {
			EStorageSystemVersion targetVersion = EStorageSystemVersion.values()[i];

			IStorageMigrator migrator = availableMigrators.getValue(storeName,
					targetVersion);

			// simply accumulate pointwise migration
			if (migrator instanceof IPointwiseStorageMigrator) {
				// Pointwise migrators are collected newest first and reversed to oldest first
				// before they are wrapped.
				pointwiseMigrators.add((IPointwiseStorageMigrator) migrator);
				continue;
			}

			// Batch migrators are blocking and therefore define a boundary
			// between pointwise migrators.
			if (migrator instanceof IBatchStorageMigrator) {
				if (!pointwiseMigrators.isEmpty()) {
					// Establish reverse order
					Collections.reverse(pointwiseMigrators);

					// Adjacent pointwise migrators between two batch migrators share one store.
					// For example, with V34 pointwise, V33 batch, V32 pointwise and source V31,
					// the chain from the outside in is Pointwise[V32], Batch(V33), Pointwise[V34],
					// then the real store.
					store = new PointwiseMigratingStore(store, pointwiseMigrators);

					// reset such that a new pointwise migrator can be created
					pointwiseMigrators = new ArrayList<>();
				}

				// The batch migrator is now the wrapping store. It will migrate
				// its contents on flush.
				// Note that, since other filters may wrap the batch migrator, no
				// batch migration may be executed at this point!
				final BatchMigratingStore batchMigratingStore = new BatchMigratingStore(store,
						(IBatchStorageMigrator) migrator);

				// This uses the same lock as flushBatchMigrations, which reads this list.
				synchronized (batchMigrators) {
					batchMigrators.add(batchMigratingStore);
					store = batchMigratingStore;
				}
			}
		}

		// create last pointwise migrator, if possible
		if (!pointwiseMigrators.isEmpty()) {
			Collections.reverse(pointwiseMigrators);

			// The remaining migrators belong to the oldest versions, so they form the outermost
			// layer.
			store = new PointwiseMigratingStore(store, pointwiseMigrators);
			pointwiseMigrators = new ArrayList<>();
		}

		// If no migrator applies, the store that was opened is returned unchanged.
		return store;
	}
}
