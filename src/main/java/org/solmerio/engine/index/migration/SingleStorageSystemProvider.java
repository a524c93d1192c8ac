/*
 * Adapts one fixed storage system to IStorageSystemProvider: every openStorageSystem call gets
 * that same instance, removal is unsupported, and close closes the wrapped system.
 */
package org.solmerio.engine.index.migration;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;

/** Simple implementation of {@link IStorageSystemProvider} which wraps a single storage system. */
public class SingleStorageSystemProvider implements IStorageSystemProvider {

	/** Storage system to wrap. */
	private final IStorageSystem storageSystem;
	
	/** Constructor. */
	public SingleStorageSystemProvider(IStorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	@Override
	public void removeStorageSystem(String partitionName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) {
		// Ignores the requested name, so all callers share one storage system instance.
		return storageSystem;
	}

	public void close() throws StorageException {
		// Closes the shared instance, which also closes any system that was returned earlier.
		storageSystem.close();
	}

}
