package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A read-only view of a map. All changing methods throw an
 * {@link UnsupportedOperationException}.
 */
public class UnmodifiableMap<K, V> extends java.util.AbstractMap<K, V> implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The wrapped map. */
	private final Map<K, V> map;

	/** Constructor. */
	public UnmodifiableMap(Map<K, V> map) {
		CCSMAssert.isNotNull(map, "Underlying map may not be null");
		this.map = map;
	}

	/** {@inheritDoc} */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return Collections.unmodifiableMap(map).entrySet();
	}

	/** {@inheritDoc} */
	@Override
	public V get(Object key) {
		return map.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return map.size();
	}
}
