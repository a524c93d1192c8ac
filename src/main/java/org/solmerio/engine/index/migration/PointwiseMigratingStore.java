package org.solmerio.engine.index.migration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Store that migrates the pairs written into it in the format of an older version on the fly, by applying the
 * pointwise migrators in their order, and writes the migrated pairs into the delegate. Reads pass unchanged.
 */
public class PointwiseMigratingStore extends DelegatingStore {

	/** The migrators in the order of their versions. */
	private final List<IPointwiseStorageMigrator> migrators;

	/** Constructor. */
	public PointwiseMigratingStore(IStore delegate, List<IPointwiseStorageMigrator> migrators) {
		super(delegate);
		this.migrators = new ArrayList<>(migrators);
	}

	/** Constructor for a single migrator. */
	public PointwiseMigratingStore(IStore delegate, IPointwiseStorageMigrator migrator) {
		this(delegate, Collections.singletonList(migrator));
	}

	/** Returns the migrated pair, or <code>null</code> if a migrator drops it. */
	private Pair<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		Pair<byte[], byte[]> pair = new Pair<>(key, value);
		for (IPointwiseStorageMigrator migrator : migrators) {
			pair = migrator.migrate(pair.getFirst(), pair.getSecond());
			if (pair == null) {
				return null;
			}
		}
		return pair;
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		Pair<byte[], byte[]> pair = migrate(key, value);
		if (pair != null) {
			super.put(pair.getFirst(), pair.getSecond());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		PairList<byte[], byte[]> migrated = new PairList<>();
		for (int i = 0; i < keysValues.size(); i++) {
			Pair<byte[], byte[]> pair = migrate(keysValues.getFirst(i), keysValues.getSecond(i));
			if (pair != null) {
				migrated.add(pair.getFirst(), pair.getSecond());
			}
		}
		super.put(migrated);
	}
}
