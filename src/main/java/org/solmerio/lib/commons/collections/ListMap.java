package org.solmerio.lib.commons.collections;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A map from keys to lists of values. */
public class ListMap<K, V> extends CollectionMap<K, V, List<V>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Returns a list map holding the values for the single key. */
	public static <K, V> ListMap<K, V> of(K key, Collection<? extends V> values) {
		ListMap<K, V> result = new ListMap<>();
		result.addAll(key, values);
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected List<V> createNewCollection() {
		return new ArrayList<>();
	}

	/** Returns the list of the key, or an empty list if there is none. */
	public List<V> getCollectionOrEmpty(K key) {
		List<V> list = getCollection(key);
		if (list == null) {
			return CollectionUtils.emptyList();
		}
		return list;
	}

	/** Returns all values of all keys. */
	public List<V> getValues() {
		List<V> result = new ArrayList<>();
		for (List<V> list : getCollections()) {
			result.addAll(list);
		}
		return result;
	}

	/** Returns a map from each key to the array of its values. */
	@SuppressWarnings("unchecked")
	public Map<K, V[]> collectionsToArrays(Class<V> type) {
		Map<K, V[]> result = new HashMap<>();
		for (Map.Entry<K, List<V>> entry : getMap().entrySet()) {
			V[] array = (V[]) Array.newInstance(type, entry.getValue().size());
			result.put(entry.getKey(), entry.getValue().toArray(array));
		}
		return result;
	}
}
