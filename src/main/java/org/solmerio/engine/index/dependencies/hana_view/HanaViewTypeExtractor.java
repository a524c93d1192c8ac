package org.solmerio.engine.index.dependencies.hana_view;

import java.util.List;

import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;

/**
 * Extracts the type of a Hana view file: its path without extension and every
 * suffix of it, so that the package paths of resource URIs (see
 * {@link HanaViewDependenciesUtils}) find the view wherever the package lies in the
 * repository.
 */
public class HanaViewTypeExtractor extends TypeExtractorBase {

	/** {@inheritDoc} */
	@Override
	public List<ITypeExtractor.Type> extractTypes(String uniformPath, String content) {
		return toTypes(getAllPathSuffixes(HanaViewDependenciesUtils.uniformPathToTypeName(uniformPath)));
	}
}
