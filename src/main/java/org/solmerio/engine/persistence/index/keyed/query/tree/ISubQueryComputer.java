package org.solmerio.engine.persistence.index.keyed.query.tree;

/**
 * Computes state for a part of a query that depends on the history of the
 * objects; it is updated with each object frozen at each evaluated time.
 */
public interface ISubQueryComputer<T> {

	/** Updates the state with the object as it was at the timestamp. */
	void updateState(T object, long timestamp);
}
