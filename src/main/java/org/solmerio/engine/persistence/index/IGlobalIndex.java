package org.solmerio.engine.persistence.index;

/** An index stored in the global partition. */
public interface IGlobalIndex extends IStorageIndex {
	// marker interface
}
