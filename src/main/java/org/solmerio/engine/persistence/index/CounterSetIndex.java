/*
 * Keeps CounterSet values through the serialization-based value index base as a project index,
 * adding no logic of its own.
 */
package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * {@link IStorageIndex} for a counter set.
 */
public class CounterSetIndex extends SerializationBasedValueIndexBase<CounterSet>
		implements IProjectIndex {

	/** Constructor. */
	public CounterSetIndex(IStore store) {
		super(store);
	}

}
