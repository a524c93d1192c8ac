package org.solmerio.lib.commons.factory;

/** Creates objects. */
@FunctionalInterface
public interface IFactory<T, X extends Exception> {

	/** Creates a new object. */
	T create() throws X;
}
