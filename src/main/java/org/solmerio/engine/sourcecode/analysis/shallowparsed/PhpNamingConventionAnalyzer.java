package org.solmerio.engine.sourcecode.analysis.shallowparsed;

/**
 * Naming convention analyzer for PHP: variable names are checked without their '$'.
 */
public class PhpNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** {@inheritDoc} */
	@Override
	protected String normalizeName(String name) {
		return name.startsWith("$") ? name.substring(1) : name;
	}
}
