/*
 * Implements the dependency extractor contract by returning an empty list of type dependencies for
 * any element, whatever index, lookup environment, third-party setting or logger it is given.
 */
package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * An {@link IDependencyExtractor} that extracts no dependencies.
 */
public class EmptyDependencyExtractor implements IDependencyExtractor {

	/** {@inheritDoc} */
	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			TokenElementIndex contentIndex, ITypeLookupEnvironment typeLookupEnvironment,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) {
		// None of the arguments are read, so even null arguments yield the same empty result.
		return CollectionUtils.emptyList();
	}
	
}
