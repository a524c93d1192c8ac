package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of maps that hold a collection of values per key ({@link ListMap},
 * {@link SetMap}).
 */
public abstract class CollectionMap<K, V, C extends Collection<V>> implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The underlying map. */
	private final Map<K, C> map = createUnderlyingMap();

	/** Creates the underlying map; subclasses may use another map type. */
	protected Map<K, C> createUnderlyingMap() {
		return new HashMap<>();
	}

	/** Creates a new empty collection for a key. */
	protected abstract C createNewCollection();

	/** Adds the value to the collection of the key. */
	public void add(K key, V value) {
		getOrCreateCollection(key).add(value);
	}

	/** Adds all values to the collection of the key; no values leave the key out. */
	public void addAll(K key, Collection<? extends V> values) {
		if (values.isEmpty()) {
			return;
		}
		getOrCreateCollection(key).addAll(values);
	}

	/** Adds all values of the other map to the collections of their keys. */
	public void addAll(CollectionMap<K, V, ?> other) {
		other.map.forEach(this::addAll);
	}

	/** Returns the collection of the key, creating it if needed. */
	private C getOrCreateCollection(K key) {
		return map.computeIfAbsent(key, k -> createNewCollection());
	}

	/** Returns the collection of the key, or null if there is none. */
	public C getCollection(K key) {
		return map.get(key);
	}

	/** Returns the collection of the key, or the given default if there is none. */
	public C getCollectionOrElse(K key, C defaultCollection) {
		return map.getOrDefault(key, defaultCollection);
	}

	/** Returns whether there is a collection for the key. */
	public boolean containsCollection(K key) {
		return map.containsKey(key);
	}

	/** Returns the keys. */
	public UnmodifiableSet<K> getKeys() {
		return CollectionUtils.asUnmodifiable(map.keySet());
	}

	/** Removes the value from the collection of the key; an emptied collection stays (callers remove it). */
	public boolean remove(K key, V value) {
		C collection = map.get(key);
		if (collection == null) {
			return false;
		}
		return collection.remove(value);
	}

	/** Removes the collection of the key. */
	public void removeCollection(K key) {
		map.remove(key);
	}

	/** Returns the number of all values in all collections. */
	public int getValueCount() {
		int count = 0;
		for (C collection : map.values()) {
			count += collection.size();
		}
		return count;
	}

	/** Returns the number of keys. */
	public int size() {
		return map.size();
	}

	/** Removes all keys and values. */
	public void clear() {
		map.clear();
	}

	/** Returns the collections of all keys (the underlying map's values). */
	protected Collection<C> getCollections() {
		return map.values();
	}

	/** Returns the underlying map. */
	protected Map<K, C> getMap() {
		return map;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && map.equals(((CollectionMap<?, ?, ?>) obj).map);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return map.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return map.toString();
	}
}
