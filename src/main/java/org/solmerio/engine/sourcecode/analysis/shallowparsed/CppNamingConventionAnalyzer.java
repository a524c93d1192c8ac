package org.solmerio.engine.sourcecode.analysis.shallowparsed;

/**
 * Naming convention analyzer for C/C++: qualified names (<code>A::f</code>) are checked by their
 * last part.
 */
public class CppNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** {@inheritDoc} */
	@Override
	protected String normalizeName(String name) {
		return name.substring(name.lastIndexOf("::") + 1).replaceFirst("^:", "");
	}
}
