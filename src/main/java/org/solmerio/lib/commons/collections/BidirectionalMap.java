package org.solmerio.lib.commons.collections;

import java.util.HashMap;
import java.util.Map;

/** A one-to-one map that can be looked up in both directions. */
public class BidirectionalMap<S, T> {

	/** The map from first to second values. */
	private final Map<S, T> firstToSecond = new HashMap<>();

	/** The map from second to first values. */
	private final Map<T, S> secondToFirst = new HashMap<>();

	/** Puts the pair, removing earlier pairs with either value. */
	public void put(S first, T second) {
		removeFirst(first);
		S oldFirst = secondToFirst.remove(second);
		if (oldFirst != null) {
			firstToSecond.remove(oldFirst);
		}
		firstToSecond.put(first, second);
		secondToFirst.put(second, first);
	}

	/** Returns the second value paired with the first value, or null. */
	public T getSecond(S first) {
		return firstToSecond.get(first);
	}

	/** Removes the pair with the first value. */
	private void removeFirst(S first) {
		T oldSecond = firstToSecond.remove(first);
		if (oldSecond != null) {
			secondToFirst.remove(oldSecond);
		}
	}
}
