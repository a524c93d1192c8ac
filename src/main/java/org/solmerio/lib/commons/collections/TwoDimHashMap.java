package org.solmerio.lib.commons.collections;

import java.util.HashMap;
import java.util.Map;

/** A map with two keys: first key to a map of second key to value. */
public class TwoDimHashMap<K1, K2, V> {

	/** The maps by first key. */
	private final Map<K1, Map<K2, V>> maps = new HashMap<>();

	/** Puts the value for both keys. */
	public void putValue(K1 firstKey, K2 secondKey, V value) {
		maps.computeIfAbsent(firstKey, key -> new HashMap<>()).put(secondKey, value);
	}

	/** Returns the value for both keys, or null. */
	public V getValue(K1 firstKey, K2 secondKey) {
		Map<K2, V> map = maps.get(firstKey);
		if (map == null) {
			return null;
		}
		return map.get(secondKey);
	}

	/** Returns the map of second keys to values for the first key, or null if there is none. */
	public Map<K2, V> getSecondMap(K1 firstKey) {
		return maps.get(firstKey);
	}
}
