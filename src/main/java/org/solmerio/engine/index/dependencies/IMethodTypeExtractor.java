package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Extracts the methods that a file defines for types declared elsewhere (the
 * value of the {@link MethodToTypeMappingIndex}).
 */
public interface IMethodTypeExtractor {

	/** Returns the names of the methods defined in the content, by type name. */
	SetMap<String, String> extractMethodTypes(String uniformPath, String content) throws SolmeRioException;
}
