package com.melnevo.index.dataflow.taintpropagation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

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
	 * Analyses a Java file whose method reads a line from a reader (line 3) and then runs the given statements, with
	 * the sanitizer <code>escape</code>, and returns the taint findings of the file.
	 */
	private static List<IndexFinding> analyze(String statements) throws Exception {
		String code = "class A {\n void m(java.io.BufferedReader reader) {\n String line = reader.readLine();\n "
				+ statements + "\n }\n}";
		TokenElementIndex contentIndex = new TokenElementIndex(new InMemoryStore());
		contentIndex.setValue("A.java", new TokenElementInfo("A.java", ELanguage.JAVA, code, new ArrayList<>()));
		KeyDelta delta = KeyDelta.fromStrings(List.of("A.java"), List.of());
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

		return findingsIndex.getFindings("datataint-findings", List.of("A.java")).get(0);
	}
}
