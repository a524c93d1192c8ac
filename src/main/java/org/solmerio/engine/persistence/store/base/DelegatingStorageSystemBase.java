package org.solmerio.engine.persistence.store.base;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Storage system that hands all operations on to another one. Subclasses decorate some. */
public abstract class DelegatingStorageSystemBase implements IStorageSystem {

	/** The storage system operations are handed on to. */
	protected final IStorageSystem delegate;

	/** Constructor. */
	protected DelegatingStorageSystemBase(IStorageSystem delegate) {
		this.delegate = delegate;
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String storeName) throws StorageException {
		return delegate.openStore(storeName);
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String storeName) throws StorageException {
		delegate.removeStore(storeName);
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws StorageException {
		delegate.close();
	}
}
