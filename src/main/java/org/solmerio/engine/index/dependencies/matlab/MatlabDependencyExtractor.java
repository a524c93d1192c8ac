/*
 * Treats every identifier that names a known type, other than the file's own name, as a call. The
 * dependencies are attributed to the single type named after the file.
 */
package org.solmerio.engine.index.dependencies.matlab;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Extracts the dependencies of a Matlab file: each identifier that names a known
 * function file (see {@link MatlabTypeExtractor}) is a call of it.
 */
public class MatlabDependencyExtractor extends DependencyExtractorBase {

	/** {@inheritDoc} */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) {
		// For "lib/plotData.m" the own type is "plotData".
		String ownType = MatlabTypeExtractor.getTypeName(uniformPath);
		ListMap<String, TextRegionLocation> dependencies = new ListMap<>();
		for (IToken token : getFilteredTokens(tokenElementInfo)) {
			String name = token.getText();
			// The file's own name is excluded, so recursive calls produce no self-dependency.
			if (token.getType() == ETokenType.IDENTIFIER && !name.equals(ownType)
					&& typeLookupEnvironment.isKnownType(name)) {
				// One location is added per occurrence, so a function called three times gets
				// three locations.
				dependencies.add(name, createLocation(uniformPath, token));
			}
		}
		return Collections.singletonList(new TypeDependencies(ownType, dependencies));
	}
}
