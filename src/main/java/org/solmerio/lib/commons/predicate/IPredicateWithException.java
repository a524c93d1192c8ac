package org.solmerio.lib.commons.predicate;

/** A predicate whose test may throw a checked exception. */
@FunctionalInterface
public interface IPredicateWithException<T, X extends Exception> {

	/** Returns whether the predicate holds for the element. */
	boolean test(T element) throws X;
}
