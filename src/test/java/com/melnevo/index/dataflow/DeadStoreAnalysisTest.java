package com.melnevo.index.dataflow;

import static org.junit.Assert.assertEquals;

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
import org.solmerio.engine.core.logging.testutils.LoggerMock;
import org.solmerio.engine.resource.scope.memory.InMemoryContentAccessor;
import org.solmerio.engine.sourcecode.resource.TokenElement;

/** Runs the dead store analysis on a small method. */
public class DeadStoreAnalysisTest {

	/** A value that is overwritten before it is read is a dead store; the read value is none. */
	@Test
	public void testOverwrittenValueIsDeadStore() throws Exception {
		String code = "class A {\n int m(int a) {\n int x = a;\n x = 2;\n return x;\n }\n}";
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

		EDataflowAnalysis.DEAD_STORE.createAnalysis().analyze(element, cfg, Collections.emptyList(),
				new LoggerMock());

		List<Finding> findings = NodeUtils.getTypedList(element, DataflowAnalysisRunner.DATA_FLOW_FINDINGS_KEY,
				Finding.class);
		assertEquals(1, findings.size());
		assertEquals(3, ((TextRegionLocation) findings.get(0).getLocation()).getRawStartLine());
	}
}
