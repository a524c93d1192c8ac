/*
 * Holds one store's entries in a concurrent skip-list map sorted by unsigned byte order, so
 * lookups go by array content and range scans become tailMap or subMap views. Put stores copies
 * and scans hand out copies, so changes to caller arrays cannot alter stored entries or their
 * order. Locks come from the provider passed to the base class.
 */
package org.solmerio.engine.persistence.store.mem;

import java.util.Arrays;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.BatchHandlingStoreBase;

/** Store that holds its entries in memory, ordered by key. */
public class InMemoryStore extends BatchHandlingStoreBase {

	/** The entries, ordered by unsigned lexicographic comparison of the keys. */
	private final NavigableMap<byte[], byte[]> entries = new ConcurrentSkipListMap<>(Arrays::compareUnsigned);

	/** Constructor with locks local to this store. */
	public InMemoryStore() {
		// Without a provider, locks are local to this process.
		this(new LocalLockProvider());
	}

	/** Constructor. */
	public InMemoryStore(ILockProvider lockProvider) {
		super(lockProvider);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) throws StorageException {
		if (key == null) {
			throw new StorageException("Can not get null keys!");
		}
		return entries.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		if (key == null || value == null) {
			throw new StorageException("Can not persist null keys or values!");
		}
		// Copies make later changes to the caller's arrays invisible to the map.
		entries.put(key.clone(), value.clone());
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		if (key == null) {
			throw new StorageException("Can not remove null keys!");
		}
		entries.remove(key);
	}

	/** {@inheritDoc} */
	@Override
	protected void doScan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValue) {
		NavigableMap<byte[], byte[]> range;
		if (endKey == null) {
			range = entries.tailMap(beginKey, true);
		} else if (Arrays.compareUnsigned(beginKey, endKey) >= 0) {
			return;
		} else {
			range = entries.subMap(beginKey, true, endKey, false);
		}
		for (Entry<byte[], byte[]> entry : range.entrySet()) {
			// Key-only scans hand out an empty array as the value, not null.
			byte[] value = new byte[0];
			if (includeValue) {
				value = entry.getValue().clone();
			}
			// A copy keeps the callback from changing a stored key and breaking the map's order.
			callback.callback(entry.getKey().clone(), value);
		}
	}

	/** Removes all entries. */
	public void clear() {
		entries.clear();
	}
}
