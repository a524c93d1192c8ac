package org.solmerio.engine.index.dependencies;

import java.util.Collections;
import java.util.Set;

/** A lookup environment for the dependency extractor tests that knows the given type names only, and no methods. */
public class KnownTypesLookupEnvironment implements ITypeLookupEnvironment {

	/** The known type names. */
	private final Set<String> names;

	/** Constructor. */
	public KnownTypesLookupEnvironment(String... names) {
		this.names = Set.of(names);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isKnownType(String name) {
		return names.contains(name);
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasTypeWithPrefix(String prefix) {
		return names.stream().anyMatch(name -> name.startsWith(prefix));
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getTypesForMethod(String methodName) {
		return Collections.emptySet();
	}

	/** {@inheritDoc} */
	@Override
	public ITypeExtractor.Type lookupType(String name) {
		return null;
	}
}
