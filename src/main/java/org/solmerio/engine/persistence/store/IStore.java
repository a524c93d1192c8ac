package org.solmerio.engine.persistence.store;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.lib.commons.collections.PairList;

/**
 * A key/value store with byte array keys and values. Keys are ordered by
 * unsigned lexicographic comparison of their bytes.
 */
public interface IStore {

	/** Returns the value stored for the key or <code>null</code>. */
	byte[] get(byte[] key) throws StorageException;

	/**
	 * Returns the values for the given keys, in the same order, with
	 * <code>null</code> entries for keys not found.
	 */
	List<byte[]> get(List<byte[]> keys) throws StorageException;

	/** Stores the value for the key. */
	void put(byte[] key, byte[] value) throws StorageException;

	/** Stores all given key/value pairs. */
	void put(PairList<byte[], byte[]> keysValues) throws StorageException;

	/** Removes the key. */
	void remove(byte[] key) throws StorageException;

	/** Removes all given keys. */
	void remove(List<byte[]> keys) throws StorageException;

	/** Removes all keys starting with the prefix. */
	void removeByPrefix(byte[] prefix) throws StorageException;

	/**
	 * Calls the callback for all entries with keys from beginKey (inclusive) to
	 * endKey (exclusive). A <code>null</code> bound is open.
	 */
	void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException;

	/** Calls the callback for all entries whose key starts with the prefix. */
	void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException;

	/** Calls the callback for all entries whose key starts with one of the prefixes. */
	void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException;

	/** Like {@link #scan(byte[], byte[], IKeyValueCallback)}, but without values. */
	void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException;

	/** Like {@link #scan(byte[], IKeyValueCallback)}, but without values. */
	void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException;

	/** Returns the lock of the given name, local to this store. */
	Lock obtainLock(String name);
}
