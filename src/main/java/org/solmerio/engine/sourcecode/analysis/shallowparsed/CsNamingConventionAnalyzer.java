package org.solmerio.engine.sourcecode.analysis.shallowparsed;

import java.util.Set;

/**
 * Naming convention analyzer for Cs: const and static readonly attributes are constants.
 */
public class CsNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** {@inheritDoc} */
	@Override
	protected boolean isConstant(Set<String> modifiers) {
		return modifiers.contains("const") || modifiers.contains("static") && modifiers.contains("readonly");
	}
}
