package org.solmerio.engine.sourcecode.analysis.shallowparsed;

import java.util.Set;

/**
 * Naming convention analyzer for Java: static final attributes are constants.
 */
public class JavaNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** {@inheritDoc} */
	@Override
	protected boolean isConstant(Set<String> modifiers) {
		return modifiers.contains("static") && modifiers.contains("final");
	}
}
