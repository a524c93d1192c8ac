package org.solmerio.engine.index.migration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Store that migrates the pairs read from a store of an older version on the fly, by applying the
 * pointwise migrators in their order. Written pairs are in the current format and pass unchanged.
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
	public byte[] get(byte[] key) throws StorageException {
		byte[] value = super.get(key);
		if (value == null) {
			return null;
		}
		Pair<byte[], byte[]> pair = migrate(key, value);
		if (pair == null) {
			return null;
		}
		return pair.getSecond();
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		List<byte[]> result = new ArrayList<>();
		for (byte[] key : keys) {
			result.add(get(key));
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		PairListCollector collector = new PairListCollector();
		super.scan(beginKey, endKey, collector);
		collector.replay(callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		PairListCollector collector = new PairListCollector();
		super.scan(prefix, collector);
		collector.replay(callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		PairListCollector collector = new PairListCollector();
		super.scan(prefixes, collector);
		collector.replay(callback);
	}

	/** Collects the scanned pairs, so that they are migrated outside the callback (which may not throw). */
	private class PairListCollector implements IKeyValueCallback {

		/** The collected pairs. */
		private final List<Pair<byte[], byte[]>> pairs = new ArrayList<>();

		/** {@inheritDoc} */
		@Override
		public synchronized void callback(byte[] key, byte[] value) {
			pairs.add(new Pair<>(key, value));
		}

		/** Hands the migrated pairs to the given callback. */
		private void replay(IKeyValueCallback callback) throws StorageException {
			for (Pair<byte[], byte[]> pair : pairs) {
				Pair<byte[], byte[]> migrated = migrate(pair.getFirst(), pair.getSecond());
				if (migrated != null) {
					callback.callback(migrated.getFirst(), migrated.getSecond());
				}
			}
		}
	}
}
