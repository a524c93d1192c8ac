package org.solmerio.engine.sourcecode.analysis.shallowparsed;

import java.util.Set;

/**
 * Naming convention analyzer for Gosu: static final attributes are constants.
 */
public class GosuNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** {@inheritDoc} */
	@Override
	protected boolean isConstant(Set<String> modifiers) {
		return modifiers.contains("static") && modifiers.contains("final");
	}
}
