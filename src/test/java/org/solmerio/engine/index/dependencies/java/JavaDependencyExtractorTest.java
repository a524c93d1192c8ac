/*
 * Runs the Java dependency extractor from DependencyAnalysisFactory over one small source file and
 * checks the single type it reports and the classes that the file's static imports point to.
 */
package org.solmerio.engine.index.dependencies.java;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.solmerio.engine.core.logging.testutils.LoggerMock;
import org.solmerio.engine.index.dependencies.DependencyAnalysisFactory;
import org.solmerio.engine.index.dependencies.KnownTypesLookupEnvironment;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Extracts the dependencies of a Java class. */
public class JavaDependencyExtractorTest {

	/** The class of a static import is a dependency, also one of a third-party library. */
	@Test
	public void testStaticImports() throws Exception {
		// The lookup environment below knows only app.A, so neither imported class is a known
		// type; the expected set shows both are still reported, and the wildcard import of Map's
		// members is reported as the class java.util.Map.
		String code = "package app;\nimport static org.junit.Assert.assertEquals;\nimport static java.util.Map.*;\n"
				+ "class A { }\n";
		List<TypeDependencies> dependencies = DependencyAnalysisFactory
				.createDependencyExtractor(ELanguage.JAVA, "app/A.java")
				.extractDependencies(new TokenElementInfo("app/A.java", ELanguage.JAVA, code, new ArrayList<>()), null,
						new KnownTypesLookupEnvironment("app.A"), true, new LoggerMock());
		assertEquals(1, dependencies.size());
		assertEquals("app.A", dependencies.get(0).getType());
		// The dependencies are copied into a set, so the check does not depend on their order in
		// the returned collection.
		assertEquals(Set.of("java.util.Map", "org.junit.Assert"), new TreeSet<>(dependencies.get(0).getDependencies()));
	}
}
