/*
 * Reads an XML architecture whose default policy denies, gives the annotater a scope of types and
 * their dependency targets, and checks what the annotation writes back into the architecture. The
 * checks cover assessed policies, a denied policy it adds, an orphaned type, the types matched by
 * a sub-component and a constraint violation. The second test checks that the reader already
 * refuses a policy naming components it does not declare.
 */
package org.solmerio.engine.architecture.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Tests the assessment of dependencies against an architecture read from its XML form. */
public class ArchitectureAnnotaterTest {

	/** A layered architecture with a nested component, a tolerate policy and a constraint. */
	private static final String ARCHITECTURE = "<solmerio-architecture policy=\"deny\" file-based=\"false\">"
			+ "<component name=\"ui\"><code-mapping type=\"include\" regex=\"ui\\..*\"/></component>"
			+ "<component name=\"logic\"><code-mapping type=\"include\" regex=\"logic\\..*\"/>"
			+ "<component name=\"internal\"><code-mapping type=\"include\" regex=\"logic\\.internal\\..*\"/>"
			+ "</component></component>"
			+ "<component name=\"data\"><code-mapping type=\"include\" regex=\"data\\..*\"/>"
			+ "<code-mapping type=\"exclude\" regex=\"data\\.Generated\"/></component>"
			+ "<allow source=\"ui\" target=\"logic\"/><allow source=\"logic\" target=\"data\"/>"
			+ "<allow source=\"data\" target=\"logic\"/>"
			+ "<tolerate source=\"ui\" target=\"data\"><dependency source=\"ui.A\" target=\"data.X\"/></tolerate>"
			+ "<constraint source=\"ui\\..*\" target=\"data\\.Y\"/>" + "</solmerio-architecture>";

	/** Assessing dependencies decides each policy, adds denied ones and finds orphans and constraint violations. */
	@Test
	public void testAssessment() throws SolmeRioException {
		// The reader parses the XML string and throws SolmeRioException if the architecture is
		// invalid. The first argument names the architecture.
		ArchitectureDefinition architecture = new ArchitectureDefinitionReader(new NoOpLogger()).read("a.architecture",
				ARCHITECTURE);
		// The scope maps each type name to a ListMap of its target types. The annotater reads
		// these maps to find the dependencies it assesses.
		Map<String, ListMap<String, Object>> scope = new HashMap<>();
		// ui.A reaches logic through the sub-component "internal" and reaches data twice. Only
		// ui.A -> data.X is listed by the tolerate policy, while ui.A -> data.Y also matches the
		// constraint.
		addDependencies(scope, "ui.A", "logic.internal.B", "data.X", "data.Y");
		addDependencies(scope, "logic.internal.B", "data.X", "logic.C");
		// No policy leads from data to ui, so under the deny default this dependency needs a
		// policy the annotater adds.
		addDependencies(scope, "data.X", "ui.A");
		// With no targets the type still enters the scope. Its exclude mapping keeps it out of
		// "data" and no other regex matches, so it becomes the orphan checked below.
		addDependencies(scope, "data.Generated");

		ArchitectureAnnotater annotater = new ArchitectureAnnotater(architecture, scope);
		// The results are written into the architecture's policies, components and constraints,
		// which is why all assertions read them from the architecture.
		annotater.annotateArchitectureWithResult();

		assertEquals(EAssessmentType.VALID, findPolicy(architecture, "ui", "logic").getAssessment());
		// the allow policy of the parent component governs its sub-component; within "logic" all is allowed
		assertEquals(dependencies("logic.internal.B -> data.X"),
				findPolicy(architecture, "logic", "data").getTypeDependencies());
		// data -> logic is allowed but no type in "data" depends on "logic", so the policy is
		// unneeded.
		assertEquals(EAssessmentType.UNNECESSARY, findPolicy(architecture, "data", "logic").getAssessment());
		// The tolerated ui.A -> data.X does not cover ui.A -> data.Y, and the test expects the
		// whole ui -> data policy to be invalid.
		assertEquals(EAssessmentType.INVALID, findPolicy(architecture, "ui", "data").getAssessment());
		// This policy is not in the XML, so findPolicy can only find it because the annotater
		// added it to all policies.
		DependencyPolicy denied = findPolicy(architecture, "data", "ui");
		assertEquals(EAssessmentType.INVALID, denied.getAssessment());
		assertEquals(dependencies("data.X -> ui.A"), denied.getTypeDependencies());

		assertEquals(new TreeSet<>(Collections.singleton("data.Generated")), architecture.getOrphans());
		assertTrue(architecture.getComponentByName("internal").getMatchedTypes().contains("logic.internal.B"));
		assertEquals(dependencies("ui.A -> data.Y"),
				architecture.getConstraints().iterator().next().getViolatingDependencies());
	}

	/** A policy naming an unknown component makes the architecture invalid. */
	@Test(expected = SolmeRioException.class)
	public void testPolicyWithUnknownComponent() throws SolmeRioException {
		// The XML declares no components, so the source "ui" and target "db" cannot be resolved
		// and read throws before any annotation.
		new ArchitectureDefinitionReader(new NoOpLogger()).read("b.architecture",
				"<solmerio-architecture><allow source=\"ui\" target=\"db\"/></solmerio-architecture>");
	}

	/** Adds the dependencies of a type to the scope. */
	private static void addDependencies(Map<String, ListMap<String, Object>> scope, String type,
			String... targets) {
		// Each target gets the single location "location". The test checks only which targets
		// exist, not where they are used.
		ListMap<String, Object> dependencies = new ListMap<>();
		for (String target : targets) {
			dependencies.add(target, "location");
		}
		// put replaces any earlier entry for the same type, so each type must be added only once.
		scope.put(type, dependencies);
	}

	/** Returns the policy between the components of the given names. */
	private static DependencyPolicy findPolicy(ArchitectureDefinition architecture, String source, String target) {
		// Searches all policies linearly, including those added by the annotater, and returns the
		// first with matching component names.
		for (DependencyPolicy policy : architecture.getAllPolicies()) {
			if (policy.getSource().getName().equals(source) && policy.getTarget().getName().equals(target)) {
				return policy;
			}
		}
		// Throwing AssertionError makes a missing policy fail the test with its names in the
		// message.
		throw new AssertionError("No policy " + source + " -> " + target);
	}

	/** Returns the dependencies given as "source -> target". */
	private static Set<TypeDependency> dependencies(String... dependencies) {
		// A TreeSet needs TypeDependency to be comparable. Set equality compares contents, so it
		// matches the sets returned by the architecture.
		Set<TypeDependency> result = new TreeSet<>();
		for (String dependency : dependencies) {
			// "ui.A -> data.Y" splits into "ui.A" and "data.Y". A string without the separator
			// would fail on parts[1].
			String[] parts = dependency.split(" -> ");
			result.add(new TypeDependency(parts[0], parts[1]));
		}
		return result;
	}
}
