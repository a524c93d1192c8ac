package org.solmerio.engine.index.dependencies;

import java.util.Collection;

/**
 * Decides on which of the files declaring a type a file depends, if the type is
 * declared in several files.
 */
public interface IFileDependencyFilteringStrategy {

	/** Returns the files among the candidates on which the given file depends. */
	Collection<String> filterDependencies(String uniformPath, Collection<String> candidateFiles);
}
