package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Interface for classes that extract dependencies for a given element. */
public interface IDependencyExtractor {

	/**
	 * Extracts dependencies for a given element.
	 * 
	 * @param includeThirdPartyDependencies
	 *            determines if dependencies into third-party libraries (which
	 *            are not indexed) should also be included.
	 * @param variableWriteIndex
	 *            the variable write index
	 * @param logger
	 *            the logger
	 */
	List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo, TokenElementIndex index,
			ITypeLookupEnvironment lookupEnvironment, boolean includeThirdPartyDependencies, 
			VariableWriteDependencyIndex variableWriteIndex, ISolmeRioLogger logger) throws SolmeRioException;

}
