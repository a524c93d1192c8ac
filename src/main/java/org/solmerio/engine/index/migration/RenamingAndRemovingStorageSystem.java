/*
 * Wraps a delegate storage system and changes only which store openStore returns: a deleted name
 * gets a new DiscardingStore, a renamed name is replaced once through storeRenames, and any other
 * name passes straight to the delegate.
 */
package org.solmerio.engine.index.migration;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;

/**
 * A delegating storage system that renames and removes stores upon opening them.
 */
public class RenamingAndRemovingStorageSystem extends DelegatingStorageSystemBase {

	/** Renaming map. */
	private final Map<String, String> storeRenames;
	/** Set of stores to be removed. */
	private final Set<String> deletedStores;

	/** Constructor. */
	public RenamingAndRemovingStorageSystem(
			Map<String, String> storeRenames,
			Set<String> deletedStores,
			IStorageSystem delegateStorageSystem) {
		super(delegateStorageSystem);

		this.storeRenames = storeRenames;
		this.deletedStores = deletedStores;
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String name) throws StorageException {
		// Deletion is checked before renaming and against the requested name, so a name that is
		// both deleted and renamed is discarded.
		if (deletedStores.contains(name)) {
			return new DiscardingStore();
		}
		if (storeRenames.containsKey(name)) {
			// Looks the name up only once, so a target that is itself a key is not renamed again
			// and is not checked against deletedStores.
			name = storeRenames.get(name);
		}
		return super.openStore(name);
	}

}
