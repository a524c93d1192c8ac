package org.solmerio.lib.commons.cache4j;

/** A cache that creates missing values on demand. */
public interface ICache<K, V, X extends Exception> {

	/** Returns the value for the key, creating (and storing) it if it is not cached. */
	V obtain(K key) throws X;
}
