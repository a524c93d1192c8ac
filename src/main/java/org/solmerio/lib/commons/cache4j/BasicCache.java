package org.solmerio.lib.commons.cache4j;

import java.util.Map;

import org.solmerio.lib.commons.factory.IParameterizedFactory;

/** A cache that creates missing values with a factory and keeps them in a backend map. */
public class BasicCache<K, V, X extends Exception> implements ICache<K, V, X> {

	/** The name of the cache. */
	private final String name;

	/** The factory of missing values. */
	private final IParameterizedFactory<V, K, X> factory;

	/** The stored values. */
	private final Map<K, V> backend;

	/** Constructor. */
	public BasicCache(String name, IParameterizedFactory<V, K, X> factory, Map<K, V> backend) {
		this.name = name;
		this.factory = factory;
		this.backend = backend;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized V obtain(K key) throws X {
		if (backend.containsKey(key)) {
			return backend.get(key);
		}
		V value = factory.create(key);
		backend.put(key, value);
		return value;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Cache " + name + " (" + backend.size() + " entries)";
	}
}
