package org.solmerio.engine.persistence.index;

/** An index: a typed view on a store, opened through a schema-aware storage system. */
public interface IStorageIndex {

	/** Returns the name of the index (its store's name). */
	String getName();
}
