package org.solmerio.engine.index.dependencies;

import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * An environment for looking up names to types.
 */
public interface ITypeLookupEnvironment {

	/**
	 * Checks whether a given type name is registered as type in the environment.
	 */
	boolean isKnownType(String name);
	
	/**
	 * Checks whether at least one type registered in the environment starts with
	 * the given prefix.
	 */
	boolean hasTypeWithPrefix(String prefix);

	/**
	 * Returns a set of all possible argument and return types of the method.
	 * The output can be seen as a set of all types where a dependency must be
	 * inserted.
	 */
	Set<String> getTypesForMethod(String methodName) throws SolmeRioException;

	/**
	 * Looks up type for a given type name in the local lookup environment.
	 * Returns null if the type is not found (e.g. if it is part of a
	 * third-party library).
	 */
	ITypeExtractor.Type lookupType(String name);

}
