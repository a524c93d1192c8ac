package org.solmerio.engine.controlflowgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.solmerio.engine.controlflowgraph.VariableWrite.EVariableWriteType;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/** Tests the {@link CFGConstructor} on methods parsed by the shallow parser. */
public class CFGConstructorTest {

	/** Builds the graph of the only method in the given Java class. */
	private static ControlFlowGraph build(String code) throws Exception {
		List<ShallowEntity> entities = ShallowParserFactory.createParser(ELanguage.JAVA)
				.parseTopLevel(ScannerUtils.getTokens(code, ELanguage.JAVA));
		ShallowEntity method = ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD)
				.get(0);
		return CFGConstructor.createGraph(method, ELanguage.JAVA);
	}

	/** Returns the node whose text starts with the given text. */
	private static ControlFlowNode node(ControlFlowGraph graph, String start) {
		return graph.listDepthFirst().stream().filter(node -> !node.isSynthetic() && text(node).startsWith(start))
				.findFirst().get();
	}

	/** Returns the token text of a node. */
	private static String text(ControlFlowNode node) {
		return node.getTokens().stream().map(token -> token.getText()).collect(Collectors.joining(" "));
	}

	/** Branches, loops, returns and the reads and writes of the nodes. */
	@Test
	public void testGraphOfMethod() throws Exception {
		ControlFlowGraph graph = build("class A { int m(int a, String b) { int x = 0; "
				+ "if (b == null) { return a; } else { x = a + 1; } "
				+ "while (x < 10) { if (x == 5) { break; } x++; } return x; } }");
		assertEquals("m", graph.getMethodName());
		assertEquals(List.of("a", "b"), graph.getRoot().getReadWriteInfo().getAllWrites().stream()
				.map(VariableWrite::getChangedVariable).collect(Collectors.toList()));
		assertTrue(graph.getDefinedVariables().containsAll(List.of("a", "b", "x")));

		ControlFlowNode declaration = node(graph, "int x");
		assertEquals(EVariableWriteType.VALUE, declaration.getReadWriteInfo().getAllWrites().get(0).getType());
		assertTrue(declaration.getReadWriteInfo().getReads().isEmpty());

		// the null check gets an assume node on each branch
		ControlFlowNode condition = node(graph, "if ( b");
		assertEquals(2, condition.getSuccessors().size());
		assertTrue(condition.getSuccessors().stream().allMatch(ControlFlowNode::isAssumeNode));
		assertTrue(node(graph, "return a").getSuccessors().contains(graph.getExitNode()));

		ControlFlowNode loop = node(graph, "while");
		ControlFlowNode increment = node(graph, "x ++");
		assertTrue(increment.getSuccessors().contains(loop));
		assertEquals(List.of("x"), List.copyOf(increment.getReadWriteInfo().getReads()));
		ControlFlowNode finalReturn = node(graph, "return x");
		assertTrue(loop.getSuccessors().contains(finalReturn));
		assertTrue(node(graph, "break").getSuccessors().contains(finalReturn));
		assertEquals(2, graph.getExitNode().getPredecessors().size());
	}

	/** A null check joined with another comparison, and the resources declared in a try head. */
	@Test
	public void testNullCheckInConditionAndTryResources() throws Exception {
		ControlFlowGraph graph = build("class A { int m(int a, String b) { if (b != null && a == 1) { return b.length(); } "
				+ "try (Reader r = open(b)) { return r.read(); } } }");
		ControlFlowNode whenTrue = node(graph, "return b").getPredecessors().get(0);
		assertTrue(whenTrue.isAssumeNode());
		assertEquals(EVariableWriteType.VALUE, whenTrue.getReadWriteInfo().getAllWrites().get(0).getType());
		assertTrue(graph.getDefinedVariables().contains("r"));
		assertFalse(graph.getUsedGlobalVariables().contains("r"));
	}
}
