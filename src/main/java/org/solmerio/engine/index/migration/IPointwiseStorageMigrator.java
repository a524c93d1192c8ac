package org.solmerio.engine.index.migration;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/** A migrator that migrates each key-value pair of a store on its own. */
public interface IPointwiseStorageMigrator extends IStorageMigrator {

	/** Returns the migrated key and value, or <code>null</code> if the pair is to be dropped. */
	Pair<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException;
}
