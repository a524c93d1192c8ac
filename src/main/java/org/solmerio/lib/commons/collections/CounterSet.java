package org.solmerio.lib.commons.collections;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Counts how often each element was added. */
public class CounterSet<E> implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The counts (absent elements count 0). */
	private final Map<E, Integer> counts = new HashMap<>();

	/** Constructor. */
	public CounterSet() {
		// empty
	}

	/** Constructor counting each element of the collection once. */
	public CounterSet(Collection<? extends E> elements) {
		incAll(elements);
	}

	/** Increases the count of the element by one. */
	public void inc(E element) {
		inc(element, 1);
	}

	/** Increases the count of the element by the increment. */
	public void inc(E element, int increment) {
		counts.merge(element, increment, Integer::sum);
	}

	/** Increases the count of each element by one. */
	public void incAll(Collection<? extends E> elements) {
		incAll(elements, 1);
	}

	/** Increases the count of each element by the increment. */
	public void incAll(Collection<? extends E> elements, int increment) {
		for (E element : elements) {
			inc(element, increment);
		}
	}

	/** Adds all counts of the other counter set. */
	public void add(CounterSet<? extends E> other) {
		other.counts.forEach(this::inc);
	}

	/** Returns the count of the element (0 if it was never added). */
	public int getValue(E element) {
		return counts.getOrDefault(element, 0);
	}

	/** Returns whether the element was counted. */
	public boolean contains(E element) {
		return counts.containsKey(element);
	}

	/** Removes the element and its count. */
	public void remove(E element) {
		counts.remove(element);
	}

	/** Removes all elements. */
	public void clear() {
		counts.clear();
	}

	/** Returns the counted elements. */
	public UnmodifiableSet<E> getKeys() {
		return CollectionUtils.asUnmodifiable(counts.keySet());
	}

	/** Returns the sum of all counts. */
	public int getTotal() {
		return counts.values().stream().mapToInt(Integer::intValue).sum();
	}

	/** Returns a new map of the elements to their counts. */
	public Map<E, Integer> toMap() {
		return new HashMap<>(counts);
	}

	/**
	 * Prints one line "element: count" per element, ordered by count
	 * (ascending or descending).
	 */
	public void printValueDistribution(PrintWriter writer, boolean ascending) {
		Comparator<Map.Entry<E, Integer>> comparator = Map.Entry.comparingByValue();
		if (!ascending) {
			comparator = comparator.reversed();
		}
		List<Map.Entry<E, Integer>> entries = CollectionUtils.sort(counts.entrySet(), comparator);
		for (Map.Entry<E, Integer> entry : entries) {
			writer.println(entry.getKey() + ": " + entry.getValue());
		}
		writer.flush();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof CounterSet && counts.equals(((CounterSet<?>) obj).counts);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return counts.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return counts.toString();
	}
}
