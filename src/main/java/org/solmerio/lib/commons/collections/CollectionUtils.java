package org.solmerio.lib.commons.collections;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** Utility methods for collections, lists, sets, maps and arrays. */
public class CollectionUtils {

	/** A function that may throw a checked exception. */
	@FunctionalInterface
	public interface FunctionWithException<T, R, E extends Exception> {

		/** Applies the function to the given value. */
		R apply(T value) throws E;
	}

	/** A consumer that may throw a checked exception. */
	@FunctionalInterface
	public interface ConsumerWithException<T, E extends Exception> {

		/** Consumes the given value. */
		void accept(T value) throws E;
	}

	/** A consumer that may throw two kinds of checked exceptions. */
	@FunctionalInterface
	public interface ConsumerWithTwoExceptions<T, E1 extends Exception, E2 extends Exception> {

		/** Consumes the given value. */
		void accept(T value) throws E1, E2;
	}

	/** A supplier that may throw a checked exception. */
	@FunctionalInterface
	public interface SupplierWithException<T, E extends Exception> {

		/** Returns the value. */
		T get() throws E;
	}

	/** Returns a new list holding the mapped elements of the collection. */
	public static <T, R> List<R> map(Collection<T> collection, Function<? super T, ? extends R> mapper) {
		List<R> result = new ArrayList<>(collection.size());
		for (T element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns a new list holding the mapped elements of the array. */
	public static <T, R> List<R> map(T[] array, Function<? super T, ? extends R> mapper) {
		return map(Arrays.asList(array), mapper);
	}

	/**
	 * Returns a new list holding the mapped elements of the collection; the
	 * mapping may throw.
	 */
	public static <T, R, E extends Exception> List<R> mapWithException(Collection<T> collection,
			FunctionWithException<? super T, ? extends R, ? extends E> mapper) throws E {
		List<R> result = new ArrayList<>(collection.size());
		for (T element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns a new list with the elements of the collection that match the filter. */
	public static <T> List<T> filter(Collection<T> collection, Predicate<? super T> filter) {
		return collection.stream().filter(filter).collect(Collectors.toCollection(ArrayList::new));
	}

	/** Returns the mapped elements of those elements that match the filter. */
	public static <T, R> List<R> filterAndMap(Collection<T> collection, Predicate<? super T> filter,
			Function<? super T, ? extends R> mapper) {
		List<R> result = new ArrayList<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(mapper.apply(element));
			}
		}
		return result;
	}

	/** Returns a new list without the null entries of the given one. */
	public static <T> List<T> filterNullEntries(Collection<T> collection) {
		return filter(collection, element -> element != null);
	}

	/** Returns whether any element matches the predicate. */
	public static <T> boolean anyMatch(Collection<T> collection, Predicate<? super T> predicate) {
		return collection.stream().anyMatch(predicate);
	}

	/** Returns a read-only view of the collection. */
	public static <T> UnmodifiableCollection<T> asUnmodifiable(Collection<T> collection) {
		if (collection instanceof UnmodifiableCollection) {
			return (UnmodifiableCollection<T>) collection;
		}
		return new UnmodifiableCollection<>(collection);
	}

	/** Returns a read-only view of the list. */
	public static <T> UnmodifiableList<T> asUnmodifiable(List<T> list) {
		if (list instanceof UnmodifiableList) {
			return (UnmodifiableList<T>) list;
		}
		return new UnmodifiableList<>(list);
	}

	/** Returns a read-only view of the set. */
	public static <T> UnmodifiableSet<T> asUnmodifiable(Set<T> set) {
		if (set instanceof UnmodifiableSet) {
			return (UnmodifiableSet<T>) set;
		}
		return new UnmodifiableSet<>(set);
	}

	/** Returns a read-only view of the map. */
	public static <K, V> UnmodifiableMap<K, V> asUnmodifiable(Map<K, V> map) {
		if (map instanceof UnmodifiableMap) {
			return (UnmodifiableMap<K, V>) map;
		}
		return new UnmodifiableMap<>(map);
	}

	/** Returns a new hash set holding the given elements. */
	@SafeVarargs
	public static <T> HashSet<T> asHashSet(T... elements) {
		return new HashSet<>(Arrays.asList(elements));
	}

	/** Returns a read-only hash set holding the given elements. */
	@SafeVarargs
	public static <T> UnmodifiableSet<T> asUnmodifiableHashSet(T... elements) {
		return new UnmodifiableSet<>(asHashSet(elements));
	}

	/** Puts all pairs into the given map and returns it. */
	@SafeVarargs
	public static <K, V> Map<K, V> asMap(Map<K, V> map, Pair<? extends K, ? extends V>... entries) {
		for (Pair<? extends K, ? extends V> entry : entries) {
			map.put(entry.getFirst(), entry.getSecond());
		}
		return map;
	}

	/** Returns a new hash map holding the given pairs. */
	@SafeVarargs
	public static <K, V> Map<K, V> asMap(Pair<? extends K, ? extends V>... entries) {
		return asMap(new HashMap<>(), entries);
	}

	/** Returns a new sorted list holding the elements of the collection. */
	public static <T extends Comparable<? super T>> List<T> sort(Collection<T> collection) {
		List<T> result = new ArrayList<>(collection);
		Collections.sort(result);
		return result;
	}

	/**
	 * Returns a new list holding the elements of the collection, sorted by the
	 * comparator.
	 */
	public static <T> List<T> sort(Collection<T> collection, Comparator<? super T> comparator) {
		List<T> result = new ArrayList<>(collection);
		result.sort(comparator);
		return result;
	}

	/** Sorts the pair list in place by its first elements. */
	public static <S extends Comparable<? super S>, T> void sortByFirst(PairList<S, T> list) {
		sortByFirst(list, Comparator.naturalOrder());
	}

	/** Sorts the pair list in place by its first elements using the comparator. */
	public static <S, T> void sortByFirst(PairList<S, T> list, Comparator<? super S> comparator) {
		List<Pair<S, T>> pairs = list.stream().sorted(Comparator.comparing(Pair::getFirst, comparator))
				.collect(Collectors.toList());
		list.clear();
		for (Pair<S, T> pair : pairs) {
			list.add(pair.getFirst(), pair.getSecond());
		}
	}

	/** Returns a new list with the elements in reverse order. */
	public static <T> List<T> reverse(Collection<T> collection) {
		List<T> result = new ArrayList<>(collection);
		Collections.reverse(result);
		return result;
	}

	/** Returns a read-only empty list. */
	public static <T> UnmodifiableList<T> emptyList() {
		return new UnmodifiableList<>(Collections.emptyList());
	}

	/** Returns a read-only empty set. */
	public static <T> UnmodifiableSet<T> emptySet() {
		return new UnmodifiableSet<>(Collections.emptySet());
	}

	/** Returns a read-only empty map. */
	public static <K, V> UnmodifiableMap<K, V> emptyMap() {
		return new UnmodifiableMap<>(Collections.emptyMap());
	}

	/** Returns the list, or a new empty list if it is null. */
	public static <T> List<T> emptyIfNull(List<T> list) {
		if (list == null) {
			return new ArrayList<>();
		}
		return list;
	}

	/** Returns the map, or a new map from the supplier if it is null. */
	public static <M extends Map<?, ?>> M emptyIfNull(M map, Supplier<M> emptyMapSupplier) {
		if (map == null) {
			return emptyMapSupplier.get();
		}
		return map;
	}

	/** Returns whether the collection is null or empty. */
	public static boolean isNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/** Returns whether the map is null or empty. */
	public static boolean isNullOrEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/** Returns the last element of the list (null for an empty list). */
	public static <T> T getLast(List<T> list) {
		if (list.isEmpty()) {
			return null;
		}
		return list.get(list.size() - 1);
	}

	/** Returns any element of the collection (null for an empty one). */
	public static <T> T getAny(Collection<T> collection) {
		if (collection.isEmpty()) {
			return null;
		}
		return collection.iterator().next();
	}

	/** Returns the elements of the first collection that are not in the second. */
	public static <T> HashSet<T> differenceSet(Collection<T> collection1, Collection<?> collection2) {
		HashSet<T> result = new HashSet<>(collection1);
		result.removeAll(collection2);
		return result;
	}

	/** Returns the elements of the first collection that are not in the second. */
	public static <T> Set<T> subtract(Collection<T> collection1, Collection<?> collection2) {
		return differenceSet(collection1, collection2);
	}

	/** Returns the elements that are in both collections. */
	public static <T> HashSet<T> intersectionSet(Collection<T> collection1, Collection<?> collection2) {
		HashSet<T> result = new HashSet<>(collection1);
		result.retainAll(collection2);
		return result;
	}

	/** Returns the elements that are in any of the collections (null collections count as empty). */
	@SafeVarargs
	public static <T> HashSet<T> unionSet(Collection<? extends T>... collections) {
		HashSet<T> result = new HashSet<>();
		for (Collection<? extends T> collection : collections) {
			if (collection != null) {
				result.addAll(collection);
			}
		}
		return result;
	}

	/** Returns the elements that are in any of the collections. */
	public static <T> HashSet<T> unionSetAll(Collection<? extends Collection<? extends T>> collections) {
		HashSet<T> result = new HashSet<>();
		for (Collection<? extends T> collection : collections) {
			result.addAll(collection);
		}
		return result;
	}

	/** Returns the elements that occur more than once in the collection. */
	public static <T> Set<T> getDuplicates(Collection<T> collection) {
		Set<T> seen = new HashSet<>();
		Set<T> duplicates = new LinkedHashSet<>();
		for (T element : collection) {
			if (!seen.add(element)) {
				duplicates.add(element);
			}
		}
		return duplicates;
	}

	/** Returns the string representations of the elements as a set. */
	public static Set<String> toStringSet(Collection<?> collection) {
		Set<String> result = new HashSet<>();
		for (Object element : collection) {
			result.add(String.valueOf(element));
		}
		return result;
	}

	/**
	 * Returns the collection as a list with fast random access (the collection
	 * itself if it is such a list).
	 */
	public static <T> List<T> asRandomAccessList(Collection<T> collection) {
		if (collection instanceof List && collection instanceof RandomAccess) {
			return (List<T>) collection;
		}
		return new ArrayList<>(collection);
	}

	/** Returns the elements of the collection as an array of the given type. */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> collection, Class<T> type) {
		T[] result = (T[]) Array.newInstance(type, collection.size());
		return collection.toArray(result);
	}

	/** Returns a new array holding the elements of both arrays. */
	public static <T> T[] concatenateArrays(T[] array1, T[] array2) {
		T[] result = Arrays.copyOf(array1, array1.length + array2.length);
		System.arraycopy(array2, 0, result, array1.length, array2.length);
		return result;
	}

	/** Returns a copy of the array. */
	public static <T> T[] copyArray(T[] array) {
		return Arrays.copyOf(array, array.length);
	}

	/**
	 * Sorts the elements topologically: an element comes after all of its
	 * predecessors (as far as they are in the list) and before all of its
	 * successors. Where a cycle blocks the order, the first blocked element (in
	 * list order) is taken out to break it. Null results of the functions count
	 * as no neighbours.
	 * 
	 * @return the sorted elements, and the elements taken out to break cycles.
	 */
	public static <T> Pair<List<T>, List<T>> topSortRemoveCycles(List<T> elements,
			Function<T, ? extends Collection<T>> successors, Function<T, ? extends Collection<T>> predecessors) {
		Map<T, Integer> openPredecessors = new LinkedHashMap<>();
		for (T element : elements) {
			openPredecessors.put(element, 0);
		}
		for (T element : elements) {
			Collection<T> elementPredecessors = predecessors.apply(element);
			if (elementPredecessors != null) {
				for (T predecessor : new HashSet<>(elementPredecessors)) {
					if (openPredecessors.containsKey(predecessor) && !predecessor.equals(element)) {
						openPredecessors.merge(element, 1, Integer::sum);
					}
				}
			}
		}

		List<T> sorted = new ArrayList<>();
		List<T> removed = new ArrayList<>();
		while (!openPredecessors.isEmpty()) {
			T next = null;
			for (Map.Entry<T, Integer> entry : openPredecessors.entrySet()) {
				if (entry.getValue() <= 0) {
					next = entry.getKey();
					break;
				}
			}
			if (next == null) {
				next = openPredecessors.keySet().iterator().next();
				removed.add(next);
			} else {
				sorted.add(next);
			}
			openPredecessors.remove(next);
			Collection<T> nextSuccessors = successors.apply(next);
			if (nextSuccessors != null) {
				for (T successor : new HashSet<>(nextSuccessors)) {
					openPredecessors.computeIfPresent(successor, (key, count) -> count - 1);
				}
			}
		}
		return new Pair<>(sorted, removed);
	}
}
