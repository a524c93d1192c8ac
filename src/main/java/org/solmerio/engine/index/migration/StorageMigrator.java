package org.solmerio.engine.index.migration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.factory.IFactory;

/** Storage system decorator for serializing storage data while migrating old data formats. */
public class StorageMigrator {
	
	/** Storage system version to migrate from. */
	private final EStorageSystemVersion sourceVersion;

	/** Storage system opened on migration. */
	private List<MigratingStorageSystem> migratingStorageSystems = new ArrayList<>();
	
	/** Factory for temporary stores. */
	private final IFactory<IStore, StorageException> tempStoreCreator;

	/** Migrations. */
	private final StorageMigrationRegistry storageMigrationRegistry;
	
	/** Constructor. */
	public StorageMigrator(EStorageSystemVersion sourceVersion, IFactory<IStore, StorageException> tempStoreCreator, StorageMigrationRegistry storageMigrationRegistry) throws StorageException {
		// Migrating from the current version itself is allowed. The migration loops then run zero
		// times and no migration layers are built.
		CCSMAssert.isNotNull(sourceVersion);
		if (sourceVersion.ordinal() > EStorageSystemVersion.CURRENT_VERSION.ordinal()) {
			throw new StorageException("Can not migrate from a version that is newer than the current version!");
		}
		this.sourceVersion = sourceVersion;
		this.tempStoreCreator = tempStoreCreator;
		this.storageMigrationRegistry = storageMigrationRegistry;
	}

	/** Fills open migrating storage systems with data in a batch manner. */
	public void flushBatchMigrationsForOpenStorageSystems() throws StorageException {
		// Systems were added newest version first, because decorate builds from the inside out.
		// Reversing runs the oldest version's batch migration first, so each newer version finds
		// its input already written by the older one.
		List<MigratingStorageSystem> reverseCopy = CollectionUtils.reverse(migratingStorageSystems);
		for (MigratingStorageSystem migratingStore : reverseCopy) {
			migratingStore.batchMigrate();
		}
		// Cleared so a later flush does not migrate these systems again. Systems decorated
		// afterwards start a new list.
		migratingStorageSystems = new ArrayList<>();
	}
	
	/**
	 * Dummy index that is used as schema entry for stores that are needed as
	 * input of multi-store migrations.
	 */
	@AIndex(name = "dummy")
	public static class DummyIndex extends IndexBase {

		/** Constructor. */
		protected DummyIndex(IStore store) {
			super(store);
		}
	}

	/** Returns whether the store was not deleted by any migration after the source version. */
	public boolean shouldImportStore(String storeName) {
		// Walks versions from oldest to newest and follows renames, so a deletion registered under
		// a later name still applies. Example: store a renamed to b in one version and b deleted
		// two versions later yields false.
		for (int i = sourceVersion.ordinal() + 1; i <= EStorageSystemVersion.CURRENT_VERSION.ordinal(); i++) {
			EStorageSystemVersion targetVersion = EStorageSystemVersion.values()[i];
			Map<String, String> storeRenames = storageMigrationRegistry.getStoreRenames(targetVersion);
			if (storageMigrationRegistry.getStoreDeletions(targetVersion).contains(storeName)) {
				return false;
			}
			if (storeRenames.containsKey(storeName)) {
				storeName = storeRenames.get(storeName);
			}
		}
		return true;
	}

	/** Decorates a storage system provider so that opened storage systems are migrated. */
	public SchemaAwareMigratedStorageSystemProvider decorate(IStorageSystemProvider rootStorageSystem) {
		return new SchemaAwareMigratedStorageSystemProvider(rootStorageSystem);
	}
	
	/** Decorates a storage system with migrations for all versions after the source version. */
	private SchemaAwareStorageSystem decorate(IStorageSystem storageSystem, Function<EStorageSystemVersion, Map<String, IStorageMigrator>> storeMigrationsFactory) throws StorageException {
		
		IStorageSystem currentStorageSystem = storageSystem;
		
		// The schema is read from the root storage before any migration layer is added.
		IndexSchema rootStorageSystemSchema = new SchemaAwareStorageSystem(currentStorageSystem).getSchema();
		SetMap<EStorageSystemVersion, String> neededInputStoresByVersion = new SetMap<>();

		// Builds from the newest version inward. Each new layer wraps the previous one, so the
		// returned outermost layer belongs to the version right after the source version. Data
		// written into it passes through every newer version in order.
		for (int i = EStorageSystemVersion.CURRENT_VERSION.ordinal(); i > sourceVersion.ordinal(); i--) {
			EStorageSystemVersion targetVersion = EStorageSystemVersion.values()[i];

			Map<String, IStorageMigrator> storageMigrators = storeMigrationsFactory.apply(targetVersion);
			
			// Build migrating storage system w/ migrators and following temporary renaming migrator.
			MigratingStorageSystem migratingStorageSystem = new MigratingStorageSystem(targetVersion, currentStorageSystem, tempStoreCreator, storageMigrators, storageMigrationRegistry.getGeneralMigrator(targetVersion));

			// Input stores of multi-store migrations may be absent from the root schema. They are
			// recorded so the schema can report a dummy entry for them.
			neededInputStoresByVersion.addAll(targetVersion, determineStoresNeededInSchema(storageMigrators));
			
			migratingStorageSystems.add(migratingStorageSystem);

			// Decorate migrated storage w/ renaming storage for passing migration of current version.
			currentStorageSystem = new RenamingAndRemovingStorageSystem(
					storageMigrationRegistry.getStoreRenames(targetVersion),
					storageMigrationRegistry.getStoreDeletions(targetVersion),
					migratingStorageSystem);
		}
		
		return new SchemaAwareStorageSystem(currentStorageSystem, new MigratedIndexSchema(rootStorageSystemSchema, neededInputStoresByVersion));
	}

	/** 
	 * Returns the list of input stores of multi-store migrators, which need to be available in the schema.
	 */
	private static List<String> determineStoresNeededInSchema(Map<String, IStorageMigrator> storageMigrators) {
		List<String> neededStoreNames = new ArrayList<>();
		for (IStorageMigrator migrator : storageMigrators.values()) {
			if (migrator instanceof IMultiStoreMigrator) {
				neededStoreNames.addAll(((IMultiStoreMigrator) migrator).getInputStoreNames());
			}
		}
		return neededStoreNames;
	}
	
	/** Index schema implementation that takes the newest source schema and reflects all necessary renames. */
	public class MigratedIndexSchema extends IndexSchema {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;
		
		private final IndexSchema underlyingIndexSchema;
		private final SetMap<EStorageSystemVersion, String> neededInputStoresByVersion;

		/** Constructor. */
		private MigratedIndexSchema(IndexSchema underlyingIndexSchema, SetMap<EStorageSystemVersion, String> neededInputStoresByVersion) {
			this.underlyingIndexSchema = underlyingIndexSchema;
			this.neededInputStoresByVersion = neededInputStoresByVersion;
		}

		/** {@inheritDoc} */
		@Override
		public SchemaEntry getEntry(String indexName) {
			// Apply the renames and deletions of all versions after the source version in order.
			for (int i = sourceVersion.ordinal() + 1; i <= EStorageSystemVersion.CURRENT_VERSION.ordinal(); i++) {
				EStorageSystemVersion targetVersion = EStorageSystemVersion.values()[i];

				Map<String, String> storeRenames = storageMigrationRegistry.getStoreRenames(targetVersion);
				// A deleted name, or one that a later version introduces by renaming, gets no
				// schema entry.
				if (storageMigrationRegistry.getStoreDeletions(targetVersion).contains(indexName) || storeRenames.containsValue(indexName)) {
					return null;
				}
				if (storeRenames.containsKey(indexName)) {
					indexName = storeRenames.get(indexName);
				}

				// Checked after this version's rename, so the name matches the input store names
				// of that version's multi-store migrations.
				if (neededInputStoresByVersion.getCollectionOrEmpty(targetVersion).contains(indexName)) {
					return new SchemaEntry(DummyIndex.class);
				}
			}

			// Example: a renamed to b in one version, and never needed as migration input, yields
			// the root schema's entry for b.
			return underlyingIndexSchema.getEntry(indexName);
		}
	}

	/** Storage system provider decorator that opens migrated global and project storage systems. */
	public class SchemaAwareMigratedStorageSystemProvider {

		private final IStorageSystemProvider rootStorageSystemProvider;

		/** Constructor. */
		public SchemaAwareMigratedStorageSystemProvider(IStorageSystemProvider rootStorageSystemProvider) {
			this.rootStorageSystemProvider = rootStorageSystemProvider;
		}

		/**
		 * Opens the global storage system.
		 *
		 * @return the global storage system
		 */
		public SchemaAwareStorageSystem openGlobalStorageSystem() throws StorageException {
			return decorate(rootStorageSystemProvider.openStorageSystem("__global__"), storageMigrationRegistry::getGlobalMigrators);
		}

		/**
		 * Opens the storage system of the project with the given ID.
		 *
		 * @param projectId
		 *            the project to open the storage system for
		 * @return the storage system
		 */
		public SchemaAwareStorageSystem openProjectStorageSystem(String projectId) throws StorageException {
			return decorate(rootStorageSystemProvider.openStorageSystem(projectId), storageMigrationRegistry::getProjectMigrators);
		}
	}
	
}
