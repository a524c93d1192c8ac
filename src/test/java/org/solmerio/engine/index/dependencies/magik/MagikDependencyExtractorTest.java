package org.solmerio.engine.index.dependencies.magik;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.solmerio.engine.core.logging.testutils.LoggerMock;
import org.solmerio.engine.index.dependencies.DependencyAnalysisFactory;
import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.engine.index.dependencies.KnownTypesLookupEnvironment;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Extracts the dependencies of a Magik file, whose statements come from the Magik shallow parser. */
public class MagikDependencyExtractorTest {

	/**
	 * A type depends on the parents of its exemplar definition and, from within its methods (also in nested blocks),
	 * on the types whose <code>new()</code> it calls (also in a statement of a single short call).
	 */
	@Test
	public void testDependenciesOfDefinitionAndMethods() throws Exception {
		String code = "_package sw\n$\ndef_slotted_exemplar(:car,\n\t{{:wheels, 4}},\n\t{:vehicle})\n$\n"
				+ "_method car.drive(speed)\n\t_if speed > 3\n\t_then\n\t\tengine.new(speed)\n\t_endif\n"
				+ "\tgear.new()\n_endmethod\n$\n";
		List<TypeDependencies> dependencies = DependencyAnalysisFactory
				.createDependencyExtractor(ELanguage.MAGIK, "car.magik")
				.extractDependencies(new TokenElementInfo("car.magik", ELanguage.MAGIK, code, new ArrayList<>()),
						null, new KnownTypesLookupEnvironment(), false, new LoggerMock());
		assertEquals(1, dependencies.size());
		assertEquals("car", dependencies.get(0).getType());
		assertEquals(Set.of("engine", "gear", "vehicle"), new TreeSet<>(dependencies.get(0).getDependencies()));
	}

	/** The types and procedures defined in a Magik file: exemplars and procedures assigned with "&lt;&lt;". */
	@Test
	public void testDefinedTypesAndProcedures() {
		List<String> types = new ArrayList<>();
		for (ITypeExtractor.Type type : new MagikTypeExtractor().extractTypes("car.magik",
				"def_slotted_exemplar(:car, {}, {})\n$\nhelper << _proc(x)\n\t>> x\n_endproc\n$\n")) {
			types.add(type.getName());
		}
		assertEquals(List.of("car", "proc:helper"), types);
	}
}
