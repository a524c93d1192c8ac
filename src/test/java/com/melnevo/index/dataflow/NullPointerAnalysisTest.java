package com.melnevo.index.dataflow;

import static org.junit.Assert.assertEquals;

import com.melnevo.index.dataflow.filters.DataflowFalsePositiveFilterFactory;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.controlflowgraph.CFGConstructor;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.DataflowConfiguration;
import org.solmerio.engine.core.logging.testutils.LoggerMock;
import org.solmerio.engine.resource.scope.memory.InMemoryContentAccessor;
import org.solmerio.engine.sourcecode.resource.TokenElement;

/** Runs the null pointer analysis, with the filters the runner gives it, on small methods. */
public class NullPointerAnalysisTest {

	/** A variable assigned null and then dereferenced gives one finding at the dereference. */
	@Test
	public void testDereferenceOfNullIsFound() throws Exception {
		List<Finding> findings = analyze("String s = null;\n s.length();");
		assertEquals(1, findings.size());
		assertEquals(4, ((TextRegionLocation) findings.get(0).getLocation()).getRawStartLine());
	}

	/**
	 * A null check or a reassignment before the dereference leaves no finding, nor does a dereference guarded by a null
	 * check in the same condition (the runner's false-positive filters).
	 */
	@Test
	public void testCheckedOrReassignedVariableIsNotFound() throws Exception {
		assertEquals(0, analyze("String s = null;\n if (s != null) {\n s.length();\n }").size());
		assertEquals(0, analyze("String s = null;\n s = new String();\n s.length();").size());
		assertEquals(0, analyze("String s = null;\n if (s != null && s.isEmpty()) {\n }").size());
	}

	/** A variable that is null on one branch only may be null at the dereference after the branches merge. */
	@Test
	public void testNullOnOneBranchIsFound() throws Exception {
		assertEquals(1, analyze("String s = null;\n if (a) {\n s = \"x\";\n }\n s.length();").size());
		assertEquals(1, analyze("String s = p.trim();\n if (s == null) {\n s.length();\n }").size());
	}

	/** Analyses a method with the given body and returns the findings. */
	private static List<Finding> analyze(String body) throws Exception {
		String code = "class A {\n void m(boolean a, String p) {\n " + body + "\n }\n}";
		TokenElement element = new TokenElement(
				new InMemoryContentAccessor("A.java", code.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8,
				ELanguage.JAVA, null) {
			/** {@inheritDoc} */
			@Override
			public TokenElement deepClone() {
				return this;
			}
		};
		List<ShallowEntity> entities = ShallowParserFactory.createParser(ELanguage.JAVA)
				.parseTopLevel(ScannerUtils.getTokens(code, ELanguage.JAVA));
		ControlFlowGraph cfg = CFGConstructor.createGraph(
				ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD).get(0),
				ELanguage.JAVA);

		EDataflowAnalysis.NULL_POINTER.createAnalysis().analyze(element, cfg,
				DataflowFalsePositiveFilterFactory.createFilters(EDataflowAnalysis.NULL_POINTER, ELanguage.JAVA,
						new DataflowConfiguration()),
				new LoggerMock());
		List<Finding> findings = NodeUtils.getTypedList(element, DataflowAnalysisRunner.DATA_FLOW_FINDINGS_KEY,
				Finding.class);
		return findings == null ? Collections.emptyList() : findings;
	}
}
