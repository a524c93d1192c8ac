/*
 * Forwards every IStore operation (reads, writes, removals, scans and lock lookup) unchanged to
 * the store given at construction, returning its results and letting its StorageExceptions pass
 * through; subclasses override single methods while the rest keep forwarding.
 */
package org.solmerio.engine.persistence.store.base;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Store that hands all operations on to another store. Subclasses decorate some. */
public class DelegatingStore implements IStore {

	/** The store operations are handed on to. */
	protected final IStore delegate;

	/** Constructor. */
	public DelegatingStore(IStore delegate) {
		// The delegate is kept as given with no null check, so a null delegate fails only on the
		// first forwarded call.
		this.delegate = delegate;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) throws StorageException {
		return delegate.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		// The batch read goes to the delegate as one call instead of looping over get(key), so
		// overriding the single-key get does not change batch reads.
		return delegate.get(keys);
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		delegate.put(key, value);
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		// Forwards directly instead of calling put(key, value), so a subclass that overrides only
		// the single-pair put must also override this one.
		delegate.put(keysValues);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		delegate.remove(key);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		// The list form bypasses remove(key), so both overloads need overriding to change removal.
		delegate.remove(keys);
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		// Prefix removal is handed on whole, not split into remove calls, so overrides of remove
		// never see these keys.
		delegate.removeByPrefix(prefix);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		// The callback receives the delegate's entries directly; nothing here filters or copies
		// them.
		delegate.scan(beginKey, endKey, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		delegate.scan(prefix, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		delegate.scan(prefixes, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		delegate.scanKeys(beginKey, endKey, callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		delegate.scanKeys(prefix, callback);
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String name) {
		// This class adds no locking of its own: the lock is whatever the delegate returns for the
		// name.
		return delegate.obtainLock(name);
	}
}
