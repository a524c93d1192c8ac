/*
 * Supplies a dependency extractor that reports no type dependencies for any element and ignores
 * all of its arguments.
 */
package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Dummy implementation that extracts no dependencies. */
public class EmptyDependencyExtractor implements IDependencyExtractor {

	/** {@inheritDoc} */
	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo, TokenElementIndex index,
			ITypeLookupEnvironment lookupEnvironment, boolean includeThirdPartyDependencies, 
			VariableWriteDependencyIndex variableWriteIndex, ISolmeRioLogger logger) {
		// The synchronizer copies this result into a new list before adding externally uploaded
		// dependencies, so a file handled here can still get those.
		return CollectionUtils.emptyList();
	}

}
