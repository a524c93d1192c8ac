package org.solmerio.engine.sourcecode.analysis.shallowparsed;

/**
 * Naming convention analyzer for MATLAB: qualified names (<code>pkg.f</code>) are checked by their
 * last part.
 */
public class MatlabNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** {@inheritDoc} */
	@Override
	protected String normalizeName(String name) {
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
