package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A list of pairs, stored as two parallel lists (which avoids creating a pair
 * object per entry).
 */
public class PairList<S, T> implements Serializable, Iterable<Pair<S, T>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The first elements. */
	private final ArrayList<S> firstElements;

	/** The second elements. */
	private final ArrayList<T> secondElements;

	/** Constructor. */
	public PairList() {
		this(16);
	}

	/** Constructor with an initial capacity. */
	public PairList(int initialCapacity) {
		firstElements = new ArrayList<>(initialCapacity);
		secondElements = new ArrayList<>(initialCapacity);
	}

	/** Copy constructor. */
	public PairList(PairList<? extends S, ? extends T> other) {
		this(other.size());
		addAll(other);
	}

	/** Constructor holding the entries of the map. */
	public PairList(Map<? extends S, ? extends T> map) {
		this(map.size());
		for (Map.Entry<? extends S, ? extends T> entry : map.entrySet()) {
			add(entry.getKey(), entry.getValue());
		}
	}

	/** Returns an empty pair list. */
	public static <S, T> PairList<S, T> emptyPairList() {
		return new PairList<>(0);
	}

	/** Returns a pair list holding the single given pair. */
	public static <S, T> PairList<S, T> from(S first, T second) {
		PairList<S, T> result = new PairList<>(1);
		result.add(first, second);
		return result;
	}

	/** Returns a pair list of the elements of both lists at the same positions. */
	public static <S, T> PairList<S, T> zip(List<? extends S> firstList, List<? extends T> secondList) {
		CCSMAssert.isTrue(firstList.size() == secondList.size(), "Lists to zip must have the same size");
		PairList<S, T> result = new PairList<>(firstList.size());
		for (int i = 0; i < firstList.size(); i++) {
			result.add(firstList.get(i), secondList.get(i));
		}
		return result;
	}

	/** Returns a collector that collects a stream of pairs into a pair list. */
	public static <S, T> Collector<Pair<S, T>, ?, PairList<S, T>> toPairList() {
		return Collector.of(PairList::new, (list, pair) -> list.add(pair.getFirst(), pair.getSecond()),
				(list1, list2) -> {
					list1.addAll(list2);
					return list1;
				});
	}

	/** Returns the number of pairs. */
	public int size() {
		return firstElements.size();
	}

	/** Returns whether the list holds no pairs. */
	public boolean isEmpty() {
		return firstElements.isEmpty();
	}

	/** Adds a pair. */
	public void add(S first, T second) {
		firstElements.add(first);
		secondElements.add(second);
	}

	/** Adds the pair if the optional holds one. */
	public void addIfPresent(Optional<? extends ImmutablePair<? extends S, ? extends T>> optionalPair) {
		optionalPair.ifPresent(pair -> add(pair.getFirst(), pair.getSecond()));
	}

	/** Adds all pairs of the other list. */
	public void addAll(PairList<? extends S, ? extends T> other) {
		firstElements.addAll(other.firstElements);
		secondElements.addAll(other.secondElements);
	}

	/** Removes all pairs. */
	public void clear() {
		firstElements.clear();
		secondElements.clear();
	}

	/** Returns the first element of the pair at the index. */
	public S getFirst(int index) {
		return firstElements.get(index);
	}

	/** Returns the second element of the pair at the index. */
	public T getSecond(int index) {
		return secondElements.get(index);
	}

	/** Sets the second element of the pair at the index. */
	public void setSecond(int index, T value) {
		secondElements.set(index, value);
	}

	/** Returns a new list of all first elements. */
	public List<S> extractFirstList() {
		return new ArrayList<>(firstElements);
	}

	/** Returns a new list of all second elements. */
	public List<T> extractSecondList() {
		return new ArrayList<>(secondElements);
	}

	/** Calls the consumer for each pair, in order. */
	public void forEach(BiConsumer<? super S, ? super T> consumer) {
		for (int i = 0; i < size(); i++) {
			consumer.accept(firstElements.get(i), secondElements.get(i));
		}
	}

	/** Returns a stream of the pairs. */
	public Stream<Pair<S, T>> stream() {
		return IntStream.range(0, size()).mapToObj(i -> new Pair<>(firstElements.get(i), secondElements.get(i)));
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<Pair<S, T>> iterator() {
		return stream().iterator();
	}

	/** Returns a new pair list with the first elements mapped. */
	public <R> PairList<R, T> mapFirst(Function<? super S, ? extends R> mapper) {
		PairList<R, T> result = new PairList<>(size());
		forEach((first, second) -> result.add(mapper.apply(first), second));
		return result;
	}

	/** Returns a new pair list with the second elements mapped. */
	public <R> PairList<S, R> mapSecond(Function<? super T, ? extends R> mapper) {
		PairList<S, R> result = new PairList<>(size());
		forEach((first, second) -> result.add(first, mapper.apply(second)));
		return result;
	}

	/**
	 * Returns a map of first to second elements; for repeated first elements
	 * the last pair wins.
	 */
	public Map<S, T> toMap() {
		Map<S, T> result = new HashMap<>();
		forEach(result::put);
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PairList)) {
			return false;
		}
		PairList<?, ?> other = (PairList<?, ?>) obj;
		return firstElements.equals(other.firstElements) && secondElements.equals(other.secondElements);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return 31 * firstElements.hashCode() + secondElements.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("[");
		forEach((first, second) -> {
			if (builder.length() > 1) {
				builder.append(", ");
			}
			builder.append("(").append(first).append(",").append(second).append(")");
		});
		return builder.append("]").toString();
	}
}
