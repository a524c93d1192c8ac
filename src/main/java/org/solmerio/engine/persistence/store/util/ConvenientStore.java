package org.solmerio.engine.persistence.store.util;

import java.util.List;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Store with operations on string keys (stored as UTF-8). */
public class ConvenientStore extends DelegatingStore {

	/** Constructor. */
	public ConvenientStore(IStore store) {
		super(store);
	}

	/** Returns the value of the string key or <code>null</code>. */
	public byte[] getWithString(String key) throws StorageException {
		return get(StringUtils.stringToBytes(key));
	}

	/** Returns the values of the string keys, in the same order. */
	public List<byte[]> getWithStrings(List<String> keys) throws StorageException {
		return get(CollectionUtils.map(keys, StringUtils::stringToBytes));
	}

	/** Stores the value for the string key. */
	public void putWithString(String key, byte[] value) throws StorageException {
		put(StringUtils.stringToBytes(key), value);
	}

	/** Stores the values for the string keys. */
	public void putWithStrings(PairList<String, byte[]> keysValues) throws StorageException {
		put(keysValues.mapFirst(StringUtils::stringToBytes));
	}

	/** Removes the string key. */
	public void removeWithString(String key) throws StorageException {
		remove(StringUtils.stringToBytes(key));
	}

	/** Removes the string keys. */
	public void removeWithStrings(List<String> keys) throws StorageException {
		remove(CollectionUtils.map(keys, StringUtils::stringToBytes));
	}

	/** Scans the entries whose key starts with the string prefix. */
	public void scan(String prefix, IKeyValueCallback callback) throws StorageException {
		scan(StringUtils.stringToBytes(prefix), callback);
	}

	/** Returns the entries (keys and values) whose key starts with the prefix. */
	public PairList<byte[], byte[]> getEntriesStartingWith(String prefix) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		scan(prefix, (key, value) -> entries.add(key, value));
		return entries;
	}
}
