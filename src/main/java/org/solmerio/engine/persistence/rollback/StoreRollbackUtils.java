package org.solmerio.engine.persistence.rollback;

import java.util.Map;

import org.apache.log4j.Logger;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistorizationUtils;

/** Rolls back the stores of a partition to the given timestamps per branch. */
public class StoreRollbackUtils {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(StoreRollbackUtils.class);

	/** Rolls back all stores of the storage system's schema, except those marked {@link EStorageOption#NO_ROLLBACK}. */
	public static void performRollback(SchemaAwareStorageSystem storageSystem, Map<String, Long> timestampByBranch)
			throws StorageException {
		IndexSchema schema = storageSystem.getSchema();
		for (String storeName : schema.getEntryNames()) {
			SchemaEntry entry = schema.getEntry(storeName);
			if (entry != null && entry.usesOption(EStorageOption.NO_ROLLBACK)) {
				continue;
			}
			performRollback(storageSystem, storeName, schema, timestampByBranch);
		}
	}

	/**
	 * Rolls back one store: branched stores lose the newer commits,
	 * historized stores the newer versions, and indexes that are
	 * {@link IRollbackableIndex} roll back themselves.
	 */
	public static void performRollback(SchemaAwareStorageSystem storageSystem, String storeName, IndexSchema schema,
			Map<String, Long> timestampByBranch) throws StorageException {
		SchemaEntry entry = schema.getEntry(storeName);
		if (entry == null) {
			return;
		}
		if (entry.usesOption(EStorageOption.BRANCHED)) {
			BranchedStoreUtils.performRollback(rawStore(storageSystem, storeName, schema, entry), timestampByBranch);
			return;
		}
		if (entry.usesOption(EStorageOption.HISTORIZED)) {
			Long timestamp = IRollbackableIndex.getNonBranchedRollbackTimestamp(timestampByBranch);
			if (timestamp != null) {
				HistorizationUtils.performRollback(rawStore(storageSystem, storeName, schema, entry), timestamp);
			}
			return;
		}
		Class<?> indexClass;
		try {
			indexClass = Class.forName(entry.getIndexClass(), true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			LOGGER.warn("Index class " + entry.getIndexClass() + " of store " + storeName + " not found; not rolled back");
			return;
		}
		if (IRollbackableIndex.class.isAssignableFrom(indexClass) && IStorageIndex.class.isAssignableFrom(indexClass)) {
			IStorageIndex index = storageSystem.openIndex(storeName, indexClass.asSubclass(IStorageIndex.class), null);
			((IRollbackableIndex) index).performRollback(timestampByBranch);
		}
	}

	/** Returns the raw store with the options of the stored data applied. */
	private static IStore rawStore(SchemaAwareStorageSystem storageSystem, String storeName, IndexSchema schema,
			SchemaEntry entry) throws StorageException {
		return schema.applyStoreOptions(entry, storageSystem.openStore(storeName), true, null);
	}
}
