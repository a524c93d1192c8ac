package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Base interface for all components responsible for extracting type dependencies. */
public interface IDependencyExtractor {

	/**
	 * Extract type dependencies for the given element.
	 * 
	 * @param tokenElementInfo      the token element
	 * @param contentIndex          the content index
	 * @param typeLookupEnvironment the type lookup environment
     * @param includeThirdPartyDependencies whether we count third-party dependencies (i.e. unknown
	 * 	types) as dependencies.
	 * @param logger the logger
	 */
	List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
            TokenElementIndex contentIndex,
            ITypeLookupEnvironment typeLookupEnvironment,
			boolean includeThirdPartyDependencies,
			ISolmeRioLogger logger) throws SolmeRioException; 

}
