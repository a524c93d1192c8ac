package com.melnevo.index.dataflow;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A lattice on maps. A fact is a map that associates variables with sets of
 * facts.
 * 
 * @param <K>
 *            key type of the map
 * @param <V>
 *            value type of the collection in the map
 */
public class MapLattice<K, V> implements
		ILattice<Map<K, Collection<V>>> {

	/** {@inheritDoc} */
	@Override
	public Map<K, Collection<V>> leastUpperBound(
			Map<K, Collection<V>> value1, Map<K, Collection<V>> value2) {
		Set<K> keyset1 = value1.keySet();
		Set<K> keyset2 = value2.keySet();

		// When one map already covers the other, it is returned as is, without copying. E.g.
		// {x:{1,2}} and {x:{1}} returns the first map itself.
		if (keyset1.containsAll(keyset2)) {
			boolean isSuperset = value2.entrySet().stream()
					.filter(entry -> !value1.get(entry.getKey()).containsAll(entry.getValue()))
					.collect(Collectors.counting()) == 0;
			if (isSuperset)
				return value1;
		} else if (keyset2.containsAll(keyset1)) {
			boolean isSuperset = value1.entrySet().stream()
					.filter(entry -> !value2.get(entry.getKey()).containsAll(entry.getValue()))
					.collect(Collectors.counting()) == 0;
			if (isSuperset)
				return value2;
		}

		// Otherwise a new map with fresh sets is built, so neither input is changed. E.g. {x:{1}}
		// and {x:{2}, y:{3}} gives {x:{1,2}, y:{3}}.
		Map<K, Collection<V>> upperBound = new HashMap<K, Collection<V>>();

		// Copy all entries from value1 only occurring in in value1
		HashSet<K> onlyInValue1Keyset = new HashSet<K>(value1.keySet());
		onlyInValue1Keyset.removeAll(value2.keySet());
		for (K key : onlyInValue1Keyset) {
			upperBound.put(key, new HashSet<V>(value1.get(key)));
		}

		// Copy all entries from value2 only occurring in in value2
		HashSet<K> onlyInValue2Keyset = new HashSet<K>(value2.keySet());
		onlyInValue2Keyset.removeAll(value1.keySet());
		for (K key : onlyInValue2Keyset) {
			upperBound.put(key, new HashSet<V>(value2.get(key)));
		}

		// Make the union of the entries in the intersection of keys.
		HashSet<K> intersectionKeyset = new HashSet<K>(value1.keySet());
		intersectionKeyset.retainAll(value2.keySet());
		for (K key : intersectionKeyset) {
			HashSet<V> unionValueSet = new HashSet<V>(value1.get(key));
			unionValueSet.addAll(value2.get(key));
			upperBound.put(key, unionValueSet);
		}

		return upperBound;
	}

	/** {@inheritDoc} */
	@Override
	public Map<K, Collection<V>> getBottom() {
		// Every call returns a new empty map, so callers may change it.
		return new HashMap<K, Collection<V>>();
	}


	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public Class<Map<K, Collection<V>>> getValueType() {
		// The cast erases generics; the class returned is HashMap.
		return (Class<Map<K, Collection<V>>>) getBottom().getClass();
	}

}
