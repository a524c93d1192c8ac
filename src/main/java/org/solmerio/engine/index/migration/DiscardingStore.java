/*
 * Acts as a write-only sink store. Both put variants accept their input and keep nothing, while
 * every read, removal, scan and lock request throws UnsupportedOperationException.
 * RenamingAndRemovingStorageSystem returns a new instance for each store name it treats as
 * deleted, so data written to such a store is dropped.
 */
package org.solmerio.engine.index.migration;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.collections.PairList;

/** Store that discards all written values and supports no other operations. */
public class DiscardingStore implements IStore {

	@Override
	public byte[] get(byte[] key) {
		// Throws instead of reporting a missing key, because the store never holds any value that
		// could be returned.
		throw new UnsupportedOperationException();
	}

	@Override
	public List<byte[]> get(List<byte[]> keys) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Ignores the key and the value, so even null arguments are accepted and nothing is stored.
	 */
	@Override
	public void put(byte[] key, byte[] value) {
		// do nothing
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) {
		// do nothing
	}

	@Override
	public void remove(byte[] key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void remove(List<byte[]> keys) {
		throw new UnsupportedOperationException();
	}

	public void removeByPrefix(byte[] prefix) {
		throw new UnsupportedOperationException();
	}

	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) {
		throw new UnsupportedOperationException();
	}

	public void scan(byte[] prefix, IKeyValueCallback callback) {
		throw new UnsupportedOperationException();
	}

	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) {
		throw new UnsupportedOperationException();
	}

	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) {
		throw new UnsupportedOperationException();
	}

	public void scanKeys(byte[] prefix, IKeyValueCallback callback) {
		throw new UnsupportedOperationException();
	}

	public Lock obtainLock(String suffix) {
		throw new UnsupportedOperationException();
	}

}
