package org.solmerio.lib.commons.factory;

/** Creates objects from a parameter. */
@FunctionalInterface
public interface IParameterizedFactory<T, P, X extends Exception> {

	/** Creates a new object for the parameter. */
	T create(P parameter) throws X;
}
