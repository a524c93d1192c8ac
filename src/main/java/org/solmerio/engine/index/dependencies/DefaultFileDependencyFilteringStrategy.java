package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;

/** Strategy keeping a dependency on every file that declares the type. */
public class DefaultFileDependencyFilteringStrategy implements IFileDependencyFilteringStrategy {

	/** {@inheritDoc} */
	@Override
	public Collection<String> filterDependencies(String uniformPath, Collection<String> candidateFiles) {
		return new ArrayList<>(candidateFiles);
	}
}
