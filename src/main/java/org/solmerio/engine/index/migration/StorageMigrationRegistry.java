package org.solmerio.engine.index.migration;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Registry that contains all storage migration implementations and necessary
 * store renames and deletions, separated by {@link EStorageSystemVersion} and
 * into global and project stores.
 */
public class StorageMigrationRegistry {

	/** Static default instance for TS storage system. */
	public static final StorageMigrationRegistry MELNEVO_INSTANCE = new StorageMigrationRegistry();

	/** Global migrators. */
	private final TwoDimHashMap<EStorageSystemVersion, String, IStorageMigrator> globalMigrators = new TwoDimHashMap<>();
	/** Global migrated output stores. */
	private final SetMap<EStorageSystemVersion, String> globalOutputStores = new SetMap<>();
	/** Global migrated input stores: */
	private final SetMap<EStorageSystemVersion, String> globalInputStores = new SetMap<>();

	/** Project migrators. */
	private final TwoDimHashMap<EStorageSystemVersion, String, IStorageMigrator> projectMigrators = new TwoDimHashMap<>();
	/** Project migrated output stores. */
	private final SetMap<EStorageSystemVersion, String> projectOutputStores = new SetMap<>();
	/** Project migrated input stores. */
	private final SetMap<EStorageSystemVersion, String> projectInputStores = new SetMap<>();

	/** General migrators. */
	private final Map<EStorageSystemVersion, IPointwiseStorageMigrator> generalMigrators = new HashMap<>();

	/** New global and project stores. */
	private final TwoDimHashMap<EStorageSystemVersion, String, String> newStoreNames = new TwoDimHashMap<>();

	/** Store deletions. */
	private final SetMap<EStorageSystemVersion, String> storeDeletions = new SetMap<>();

	/** Registers a global migration. */
	public synchronized void registerGlobalMigrator(String storeName,
			IStorageMigrator migrator) {
		// Global and project migrators are kept in separate maps, so one store name may have a
		// migration in both within the same version.
		registerMigrator(storeName, migrator, globalMigrators,
				globalInputStores, globalOutputStores);
	}

	/** Registers a global multi-store migration. */
	public synchronized void registerGlobalMultiStoreMigrator(
			IMultiStoreMigrator migrator) {
		registerMultiStoreMigrator(migrator, globalMigrators, globalInputStores,
				globalOutputStores);
	}

	/**
	 * Registers a migrator that migrates any particular store for an
	 * {@link EStorageSystemVersion}.
	 */
	public synchronized void registerGeneralMigrator(
			IPointwiseStorageMigrator migrator) {
		// At most one general migrator per version. A second registration for the same version
		// fails the assertion.
		CCSMAssert.isTrue(generalMigrators.get(migrator.getVersion()) == null,
				() -> "May not register multiple general migrators in version "
						+ migrator.getVersion());
		generalMigrators.put(migrator.getVersion(), migrator);
	}

	/** Registers a project migration. */
	public synchronized void registerProjectMigrator(String storeName,
			IStorageMigrator migrator) {
		registerMigrator(storeName, migrator, projectMigrators,
				projectInputStores, projectOutputStores);
	}

	/** Registers a project multi-store-migration. */
	public synchronized void registerProjectMultiStoreMigrator(
			IMultiStoreMigrator migrator) {
		registerMultiStoreMigrator(migrator, projectMigrators, projectInputStores,
				projectOutputStores);
	}

	/**
	 * Sub-routine for multi-store-migrations. Checks that no input or output
	 * store is used by multiple migrations of the same version.
	 */
	private static synchronized void registerMultiStoreMigrator(IMultiStoreMigrator migrator, TwoDimHashMap<EStorageSystemVersion, String, IStorageMigrator> migrators, SetMap<EStorageSystemVersion, String> migratedInputStores, SetMap<EStorageSystemVersion, String> migratedOutputStores) {
		EStorageSystemVersion version = migrator.getVersion();
		// Stores already claimed by earlier registrations of this version; empty for the first
		// one.
		Set<String> inputStores = migratedInputStores.getCollectionOrEmpty(version);
		Set<String> outputStores = migratedOutputStores.getCollectionOrEmpty(version);
		
		Set<String> migratorInputStores = migrator.getInputStoreNames();
		Set<String> migratorOutputStores = migrator.getOutputStoreNames();
		
		// Conflicts are checked per version only. The same store may be an input or output again
		// in another version.
		Set<String> conflictingInputStores = CollectionUtils.intersectionSet(inputStores, migratorInputStores);
		Set<String> conflictingOutputStores = CollectionUtils.intersectionSet(outputStores, migratorOutputStores);
		
		CCSMAssert.isTrue(conflictingInputStores.isEmpty(), () -> "Multiple migrations use the same input stores in storage system version " + version  + ": " + conflictingInputStores);
		CCSMAssert.isTrue(conflictingOutputStores.isEmpty(), () -> "Multiple migrations use the same output stores in storage system version " + version  + ": " + conflictingOutputStores);
		
		// Registered under each input store name, so a lookup by any of them finds the shared
		// migrator. Output store names get no entry.
		migrator.getInputStoreNames().forEach(storeName -> migrators.putValue(version, storeName, migrator));
		migratedInputStores.addAll(version, migratorInputStores);
		migratedOutputStores.addAll(version, migratorOutputStores);
		
	}

	/** Registers a global or project store to be deleted. */
	public synchronized void registerStoreDeletion(
			EStorageSystemVersion storageSystemVersion, String storeName) {
		storeDeletions.add(storageSystemVersion, storeName);
	}

	/** Registers a global or project store to be renamed/redirected. */
	public synchronized void registerStoreRenaming(String storeName,
			EStorageSystemVersion targetVersion, String newStoreName) {
		// Each store may be renamed only once per version.
		CCSMAssert.isTrue(newStoreNames.getValue(targetVersion, storeName) == null,
				() -> "May not register multiple renamings for store " + storeName
						+ " in version " + targetVersion);
		// Fails if the new name itself already has a renaming registered in the same version.
		CCSMAssert.isTrue(newStoreNames.getValue(targetVersion, newStoreName) == null,
				() -> "May not register circular renamings for store " + storeName
						+ " in version " + targetVersion);
		newStoreNames.putValue(targetVersion, storeName, newStoreName);
	}

	/** Sub-routine for migrator assertion checking and registration. */
	private static void registerMigrator(String storeName,
			IStorageMigrator migrator,
			TwoDimHashMap<EStorageSystemVersion, String, IStorageMigrator> migrators,
			SetMap<EStorageSystemVersion, String> migratedInputStores,
			SetMap<EStorageSystemVersion, String> migratedOutputStores) {

		// A single-store migrator reads and writes the same store name, so the name is recorded as
		// both input and output below. Either check fails if another migration of this version,
		// single or multi-store, already uses it.
		EStorageSystemVersion version = migrator.getVersion();

		CCSMAssert.isFalse(
				migratedOutputStores.getCollectionOrEmpty(version)
						.contains(storeName),
				() -> "Can't use store" + storeName + " as input multiple times.");

		CCSMAssert.isFalse(
				migratedInputStores.getCollectionOrEmpty(version)
						.contains(storeName),
				() -> "Can't use store" + storeName + " as output multiple times.");

		migrators.putValue(version, storeName, migrator);

		migratedInputStores.add(version, storeName);
		migratedOutputStores.add(version, storeName);
	}

	/** Returns possible general migrator. Can be null! */
	public IPointwiseStorageMigrator getGeneralMigrator(EStorageSystemVersion storageSystemVersion) {
		// Null when no general migrator is registered for the version, so callers must check.
		return generalMigrators.get(storageSystemVersion);
	}

	/** Returns a possibly empty map of project migrators. */
	public Map<String, IStorageMigrator> getProjectMigrators(EStorageSystemVersion storageSystemVersion) {
		return getMapOrEmpty(projectMigrators.getSecondMap(storageSystemVersion));
	}

	/** Returns a possibly empty map of global migrators. */
	public Map<String, IStorageMigrator> getGlobalMigrators(EStorageSystemVersion storageSystemVersion) {
		return getMapOrEmpty(globalMigrators.getSecondMap(storageSystemVersion));
	}

	/** Returns a possibly empty map of global store renamings. */
	public Map<String, String> getStoreRenames(EStorageSystemVersion storageSystemVersion) {
		return getMapOrEmpty(newStoreNames.getSecondMap(storageSystemVersion));
	}

	/** Returns a possibly empty set of deleted stores which are not available any more. */
	public Set<String> getStoreDeletions(EStorageSystemVersion storageSystemVersion) {
		return storeDeletions.getCollectionOrEmpty(storageSystemVersion);
	}

	/** Returns a possibly empty map for a null map. */
	private static final <K, V> Map<K, V> getMapOrEmpty(Map<K, V> map) {
		// The two-dimensional map yields null for a version without entries. Replacing null with
		// an empty map lets callers iterate and look up without null checks.
		if (map == null) {
			return CollectionUtils.emptyMap();
		}
		return map;
	}

}
