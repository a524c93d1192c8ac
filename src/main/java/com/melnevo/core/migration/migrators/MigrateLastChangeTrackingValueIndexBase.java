package com.melnevo.core.migration.migrators;

import java.io.Serializable;
import java.util.Collections;

import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of migrators of value indexes that became {@link LastChangeTrackingValueIndexBase}s: the
 * entries are copied and the time of the last change is set to the time of the migration.
 */
public abstract class MigrateLastChangeTrackingValueIndexBase implements IBatchStorageMigrator {

	/** {@inheritDoc} */
	@Override
	public void migrate(IStore inputStore, IStore outputStore) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		inputStore.scan(new byte[0], (key, value) -> entries.add(key, value));
		outputStore.put(entries);
		// every change, even one that removes nothing, records the time of the last change
		new LastChangeTrackingValueIndexBase<Serializable>(outputStore) {
			// the index is used for its change tracking alone
		}.removeValues(Collections.emptyList());
	}
}
