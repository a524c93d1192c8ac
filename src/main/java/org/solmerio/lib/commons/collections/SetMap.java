package org.solmerio.lib.commons.collections;

import java.util.HashSet;
import java.util.Set;

/** A map from keys to sets of values. */
public class SetMap<K, V> extends CollectionMap<K, V, Set<V>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	protected Set<V> createNewCollection() {
		return new HashSet<>();
	}

	/** Returns the set of the key, or an empty set if there is none. */
	public Set<V> getCollectionOrEmpty(K key) {
		Set<V> set = getCollection(key);
		if (set == null) {
			return CollectionUtils.emptySet();
		}
		return set;
	}

	/** Returns all values of all keys. */
	public Set<V> getValues() {
		Set<V> result = new HashSet<>();
		for (Set<V> set : getCollections()) {
			result.addAll(set);
		}
		return result;
	}
}
