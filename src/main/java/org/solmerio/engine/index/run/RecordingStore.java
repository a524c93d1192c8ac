package org.solmerio.engine.index.run;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A store that records the keys written and removed through it, so that a job
 * can hand on the changes it made as a {@link KeyDelta}. Removals are recorded
 * only for the keys that existed at that time.
 */
public class RecordingStore extends DelegatingStore {

	/** The keys written last (and not removed afterwards). */
	private final Set<StorageKey> addedOrChanged = new LinkedHashSet<>();

	/** The keys removed last (and not written afterwards). */
	private final Set<StorageKey> deleted = new LinkedHashSet<>();

	/** Constructor. */
	public RecordingStore(IStore delegate) {
		super(delegate);
	}

	/** Records a write. */
	private synchronized void recordPut(byte[] key) {
		StorageKey storageKey = new StorageKey(key);
		deleted.remove(storageKey);
		addedOrChanged.add(storageKey);
	}

	/** Records a removal. */
	private synchronized void recordRemove(byte[] key) {
		StorageKey storageKey = new StorageKey(key);
		addedOrChanged.remove(storageKey);
		deleted.add(storageKey);
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		super.put(key, value);
		recordPut(key);
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		super.put(keysValues);
		for (int i = 0; i < keysValues.size(); i++) {
			recordPut(keysValues.getFirst(i));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		boolean existed = delegate.get(key) != null;
		super.remove(key);
		if (existed) {
			recordRemove(key);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		List<byte[]> values = delegate.get(keys);
		super.remove(keys);
		for (int i = 0; i < keys.size(); i++) {
			if (values.get(i) != null) {
				recordRemove(keys.get(i));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		delegate.scanKeys(prefix, (key, value) -> keys.add(key));
		super.removeByPrefix(prefix);
		for (byte[] key : keys) {
			recordRemove(key);
		}
	}

	/** Returns the changes recorded so far. */
	public synchronized KeyDelta obtainDelta() {
		return new KeyDelta(addedOrChanged, deleted);
	}
}
