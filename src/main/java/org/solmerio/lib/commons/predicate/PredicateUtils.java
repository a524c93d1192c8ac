package org.solmerio.lib.commons.predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/** Utility methods for predicates. */
public class PredicateUtils {

	/** Returns the elements the predicate holds for, in order. */
	public static <T> List<T> obtainContained(Collection<? extends T> elements, Predicate<? super T> predicate) {
		List<T> result = new ArrayList<>();
		for (T element : elements) {
			if (predicate.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns a predicate that holds for every element. */
	public static <T> Predicate<T> createAlwaysTruePredicate() {
		return element -> true;
	}
}
