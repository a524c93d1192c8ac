package com.melnevo.index.dataflow.taintpropagation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnevo.index.dataflow.taintpropagation.analysislocal.MethodTaintGraphGenerationAnalysisState;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphLocalVariable;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.solmerio.engine.core.logging.testutils.LoggerMock;
import org.solmerio.engine.core.logging.testutils.ProcessorInfoMock;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/**
 * Runs both phases of the taint analysis (behind the licence check of its configuration) on a Java file, joined
 * through their indexes as the triggers join them: the MethodTaintGraphGenerationAnalysisRunner writes the method
 * taint graphs, the TaintAnalysisRunner finds the taint paths in them and writes the findings.
 */
public class TaintAnalysisTest {

	/**
	 * Of two flows from the read line (a source) into println (a sink), the one through the sanitizer
	 * <code>escape</code> gives no finding, the direct one a finding at the source; a printed constant gives none.
	 */
	@Test
	public void testOnlyUnsanitizedFlowIntoSinkIsReported() throws Exception {
		List<IndexFinding> findings = analyze("String safe = escape(line);\n String other = \"x\";\n"
				+ " System.out.println(safe);\n System.out.println(other);\n System.out.println(line);");
		assertEquals(1, findings.size());
		assertTrue(findings.get(0).getMessage(), findings.get(0).getMessage().startsWith("Tainted variable line "));
		assertTrue(findings.get(0).getLocationString().startsWith("A.java:3"));
	}

	/** A tainted variable that is overwritten by a constant before it is printed gives no finding. */
	@Test
	public void testOverwrittenTaintIsNotReported() throws Exception {
		assertTrue(analyze("line = \"x\";\n System.out.println(line);").isEmpty());
	}

	/**
	 * In the main program of an ABAP report, a <code>PARAMETERS</code> value (also one of a chain statement) naming
	 * the table of a SELECT is reported.
	 */
	@Test
	public void testAbapReportParameterInDynamicSelectIsReported() throws Exception {
		for (String parameters : List.of("PARAMETERS p_tab TYPE string.",
				"PARAMETERS: p_max TYPE i, p_tab TYPE string.")) {
			List<IndexFinding> findings = analyze("r.abap", ELanguage.ABAP,
					"REPORT zdyn.\n" + parameters + "\nDATA lt_data TYPE STANDARD TABLE OF string.\n"
							+ "START-OF-SELECTION.\n  SELECT * FROM (p_tab) INTO TABLE lt_data.\n");
			assertEquals(parameters, 1, findings.size());
			assertTrue(findings.get(0).getLocationString(), findings.get(0).getLocationString().startsWith("r.abap:2"));
		}
	}

	/** The influences of a reference include those it gets through other references, e.g. p through a on b. */
	@Test
	public void testInfluencesAreFollowedTransitively() {
		MethodTaintGraphGenerationAnalysisState state = new MethodTaintGraphGenerationAnalysisState(null, "m");
		TaintGraphLocalVariable p = new TaintGraphLocalVariable("p", null, "0", "m", true);
		TaintGraphLocalVariable a = new TaintGraphLocalVariable("a", null, "1", "m", false);
		TaintGraphLocalVariable b = new TaintGraphLocalVariable("b", null, "2", "m", false);
		state.putInfluenceOn(a, Set.of(p));
		state.putInfluenceOn(b, Set.of(a));
		assertEquals(Set.of(b, a, p), state.getInfluencesRecursiveOn(b));
	}

	/**
	 * Analyses a Java file whose method reads a line from a reader (line 3) and then runs the given statements, with
	 * the sanitizer <code>escape</code>, and returns the taint findings of the file.
	 */
	private static List<IndexFinding> analyze(String statements) throws Exception {
		return analyze("A.java", ELanguage.JAVA, "class A {\n void m(java.io.BufferedReader reader) {\n"
				+ " String line = reader.readLine();\n " + statements + "\n }\n}");
	}

	/** Analyses the given file and returns its taint findings. */
	private static List<IndexFinding> analyze(String path, ELanguage language, String code) throws Exception {
		TokenElementIndex contentIndex = new TokenElementIndex(new InMemoryStore());
		contentIndex.setValue(path, new TokenElementInfo(path, language, code, new ArrayList<>()));
		KeyDelta delta = KeyDelta.fromStrings(List.of(path), List.of());
		CommitDescriptor commit = new CommitDescriptor("default", 1);
		FindingsIndex findingsIndex = new FindingsIndex(new InMemoryStore());
		FindingsSchemaIndex schemaIndex = new FindingsSchemaIndex(new InMemoryStore());
		MethodTaintGraphIndex graphIndex = new MethodTaintGraphIndex(new InMemoryStore());
		MethodCallIndex callIndex = new MethodCallIndex(new InMemoryStore());

		MethodTaintGraphGenerationAnalysisRunner generation = new MethodTaintGraphGenerationAnalysisRunner();
		generation.init(new ProcessorInfoMock(new LoggerMock()));
		generation.setContent(contentIndex, delta);
		generation.barrierIndex = new MethodTaintGraphBarrierIndex(new InMemoryStore());
		generation.methodTaintGraphIndex = graphIndex;
		generation.methodCallIndex = callIndex;
		generation.inverseMethodCallIndex = callIndex;
		generation.findingsIndex = findingsIndex;
		generation.findingsSchemaIndex = schemaIndex;
		generation.commit = commit;
		generation.process();

		TaintAnalysisRunner analysis = new TaintAnalysisRunner();
		analysis.init(new ProcessorInfoMock(new LoggerMock()));
		analysis.setContent(contentIndex, delta);
		analysis.methodTaintGraphBarrierIndexDelta = KeyDelta.fromStrings(List.of("last-commit"), List.of());
		analysis.methodTaintGraphIndex = graphIndex;
		analysis.enrichedMethodTaintGraphIndex = new MethodTaintGraphIndex(new InMemoryStore());
		analysis.methodCallIndex = callIndex;
		analysis.inverseMethodCallIndex = callIndex;
		analysis.findingsIndex = findingsIndex;
		analysis.schemaIndex = schemaIndex;
		analysis.commit = commit;
		analysis.addSanitizerPattern("escape");
		analysis.process();

		return findingsIndex.getFindings("datataint-findings", List.of(path)).get(0);
	}
}
