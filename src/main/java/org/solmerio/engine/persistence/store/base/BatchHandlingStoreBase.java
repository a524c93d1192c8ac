package org.solmerio.engine.persistence.store.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for stores that implement the single operations and an ordered
 * range scan. The batch operations and the different scans are mapped to these.
 */
public abstract class BatchHandlingStoreBase implements IStore {

	/** Empty key, the smallest of all keys. */
	private static final byte[] EMPTY_KEY = new byte[0];

	/** Provider of the locks of this store. */
	private final ILockProvider lockProvider;

	/** Constructor. */
	protected BatchHandlingStoreBase(ILockProvider lockProvider) {
		this.lockProvider = lockProvider;
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		List<byte[]> values = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			values.add(get(key));
		}
		return values;
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		for (int i = 0; i < keysValues.size(); i++) {
			put(keysValues.getFirst(i), keysValues.getSecond(i));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		for (byte[] key : keys) {
			remove(key);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		scanKeys(prefix, (key, value) -> keys.add(key));
		remove(keys);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		doScan(nullToEmpty(beginKey), endKey, callback, true);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		doScan(nullToEmpty(prefix), generateEndKey(prefix), callback, true);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		for (byte[] prefix : prefixes) {
			scan(prefix, callback);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		doScan(nullToEmpty(beginKey), endKey, callback, false);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		doScan(nullToEmpty(prefix), generateEndKey(prefix), callback, false);
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String name) {
		return lockProvider.obtainLock(name);
	}

	/**
	 * Calls the callback for the entries from beginKey (inclusive, never
	 * <code>null</code>) to endKey (exclusive, <code>null</code> for no end) in
	 * key order. Without includeValue, the values passed may be empty.
	 */
	protected abstract void doScan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValue)
			throws StorageException;

	/** Returns the empty key for <code>null</code>, else the key. */
	private static byte[] nullToEmpty(byte[] key) {
		if (key == null) {
			return EMPTY_KEY;
		}
		return key;
	}

	/**
	 * Returns the smallest key greater than all keys starting with the prefix,
	 * or <code>null</code> if there is none (empty prefix or only 0xFF bytes).
	 */
	protected static byte[] generateEndKey(byte[] prefix) {
		if (prefix == null) {
			return null;
		}
		for (int i = prefix.length - 1; i >= 0; i--) {
			if (prefix[i] != (byte) 0xFF) {
				byte[] endKey = Arrays.copyOf(prefix, i + 1);
				endKey[i]++;
				return endKey;
			}
		}
		return null;
	}
}
