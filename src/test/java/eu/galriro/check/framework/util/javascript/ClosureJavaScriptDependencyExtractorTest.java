package eu.galriro.check.framework.util.javascript;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Set;

import org.junit.Test;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Extracts the dependencies of a Closure namespace from the code that follows its declaration. */
public class ClosureJavaScriptDependencyExtractorTest {

	/**
	 * A namespace that only shares a prefix with the own one (a.bc for a.b) is a dependency; the own
	 * namespace's members are not.
	 */
	@Test
	public void testDependenciesOfNamespace() {
		String code = "goog.provide('a.b');\ngoog.require('a.bc.Widget');\n\n"
				+ "a.b = function() {\n  a.b.init();\n  return new a.bc.Widget();\n};\n";
		TokenElementInfo info = new TokenElementInfo("b.js", ELanguage.JAVASCRIPT, code, new ArrayList<>());
		ClosureDependencyResult result = new ClosureJavaScriptDependencyExtractor()
				.getActualDependencies(info.getShallowEntities(), info.getTokens());
		assertEquals(Set.of("a.bc.Widget"), result.getDependenciesByNamespace().get("a.b").getKeys());
	}
}
