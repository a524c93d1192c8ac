package com.melnevo.index.dataflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * The control flow graph of a method with the graphs of the lambdas defined in it spliced in: a node that defines a
 * lambda may continue into the lambda's body, whose exit continues with the node's successors. So reads and writes
 * of captured variables inside lambdas take part in the analysis of the enclosing method.
 */
public class DataFlowGraphIncludingLambdas implements IDataFlowGraph {

	/** The control flow graph of the method. */
	private final ControlFlowGraph controlFlowGraph;

	/** The successors of each node. */
	private final Map<ControlFlowNode, List<ControlFlowNode>> successors = new HashMap<>();

	/** The predecessors of each node. */
	private final Map<ControlFlowNode, List<ControlFlowNode>> predecessors = new HashMap<>();

	/** Constructor. */
	public DataFlowGraphIncludingLambdas(ControlFlowGraph controlFlowGraph) {
		this.controlFlowGraph = controlFlowGraph;
		addGraph(controlFlowGraph);
	}

	/** Adds the edges of the given graph and of the lambdas defined in it. */
	private void addGraph(ControlFlowGraph graph) {
		for (ControlFlowNode node : graph.listDepthFirst()) {
			for (ControlFlowNode successor : node.getSuccessors()) {
				addEdge(node, successor);
			}
			for (ControlFlowGraph lambda : node.getLambdas()) {
				addGraph(lambda);
				addEdge(node, lambda.getRoot());
				for (ControlFlowNode successor : node.getSuccessors()) {
					addEdge(lambda.getExitNode(), successor);
				}
			}
		}
	}

	/** Adds an edge. */
	private void addEdge(ControlFlowNode from, ControlFlowNode to) {
		successors.computeIfAbsent(from, node -> new ArrayList<>()).add(to);
		predecessors.computeIfAbsent(to, node -> new ArrayList<>()).add(from);
	}

	/** {@inheritDoc} */
	@Override
	public ControlFlowNode getEntry() {
		return controlFlowGraph.getRoot();
	}

	/** {@inheritDoc} */
	@Override
	public ControlFlowNode getExit() {
		return controlFlowGraph.getExitNode();
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableList<ControlFlowNode> getSuccessors(ControlFlowNode node) {
		return CollectionUtils.asUnmodifiable(successors.getOrDefault(node, new ArrayList<>()));
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableList<ControlFlowNode> getPredecessors(ControlFlowNode node) {
		return CollectionUtils.asUnmodifiable(predecessors.getOrDefault(node, new ArrayList<>()));
	}
}
