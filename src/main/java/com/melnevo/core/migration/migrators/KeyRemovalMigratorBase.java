package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class of migrators that copy a store without the entries of some keys. */
public abstract class KeyRemovalMigratorBase implements IBatchStorageMigrator {

	/** {@inheritDoc} */
	@Override
	public void migrate(IStore inputStore, IStore outputStore) throws StorageException {
		PairList<byte[], byte[]> keptEntries = new PairList<>();
		inputStore.scan(new byte[0], (key, value) -> {
			if (!isKeyToBeDeleted(StringUtils.bytesToString(key))) {
				keptEntries.add(key, value);
			}
		});
		outputStore.put(keptEntries);
	}

	/** Returns whether the entry of the key is dropped. */
	protected abstract boolean isKeyToBeDeleted(String key);
}
