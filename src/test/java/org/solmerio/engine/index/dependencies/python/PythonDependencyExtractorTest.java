package org.solmerio.engine.index.dependencies.python;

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

/** Extracts the dependencies of a Python module from its imports. */
public class PythonDependencyExtractorTest {

	/** Each module of an import statement, also of one that lists several, is a dependency of the module. */
	@Test
	public void testImports() throws Exception {
		String code = "import os, sys\nfrom util import a, b\n\nx = 1\n";
		List<TypeDependencies> dependencies = DependencyAnalysisFactory
				.createDependencyExtractor(ELanguage.PYTHON, "app.py")
				.extractDependencies(new TokenElementInfo("app.py", ELanguage.PYTHON, code, new ArrayList<>()), null,
						new KnownTypesLookupEnvironment("app"), true, new LoggerMock());
		assertEquals(1, dependencies.size());
		assertEquals("app", dependencies.get(0).getType());
		assertEquals(Set.of("os", "sys", "util.a", "util.b"), new TreeSet<>(dependencies.get(0).getDependencies()));
	}
}
