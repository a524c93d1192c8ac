package org.solmerio.engine.controlflowgraph;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import eu.galriro.check.framework.scanner.IToken;

/**
 * A node of a {@link ControlFlowGraph}: one statement or condition of a method (or a synthetic
 * node such as the exit node or an assume node), with the variables it reads and writes.
 */
public class ControlFlowNode {

	/** Returns the root nodes of the lambda graphs nested in a node (empty if none). */
	public static final Function<ControlFlowNode, List<ControlFlowNode>> LAMBDA_WALKER = node -> node.getLambdas()
			.stream().map(ControlFlowGraph::getRoot).collect(Collectors.toList());

	/** The reads and writes of variables in a node. */
	public static class ReadWriteInfo {

		/** The variables read. */
		private final Set<String> reads = new LinkedHashSet<>();

		/** The writes, in order. */
		private final List<VariableWrite> writes = new ArrayList<>();

		/** Returns the variables read. */
		public Set<String> getReads() {
			return reads;
		}

		/** Returns all writes, in order. */
		public List<VariableWrite> getAllWrites() {
			return writes;
		}

		/** Adds a read. */
		public void addRead(String variable) {
			reads.add(variable);
		}

		/** Adds a write. */
		public void addWrite(VariableWrite write) {
			writes.add(write);
		}
	}

	/** The id of the node, unique in its graph. */
	private final int id;

	/** The tokens of the node. */
	private final List<IToken> tokens;

	/** Whether the node stands for no statement of the code. */
	private final boolean synthetic;

	/** Whether the node assumes the outcome of a condition. */
	private final boolean assumeNode;

	/** The reads and writes of the node. */
	private final ReadWriteInfo readWriteInfo = new ReadWriteInfo();

	/** The successors. */
	private final List<ControlFlowNode> successors = new ArrayList<>();

	/** The predecessors. */
	private final List<ControlFlowNode> predecessors = new ArrayList<>();

	/** The graphs of the lambdas defined in this node. */
	private final List<ControlFlowGraph> lambdas = new ArrayList<>();

	/** Constructor. */
	public ControlFlowNode(int id, List<IToken> tokens, boolean synthetic, boolean assumeNode) {
		this.id = id;
		this.tokens = tokens;
		this.synthetic = synthetic;
		this.assumeNode = assumeNode;
	}

	/** Adds an edge from this node to the given one (once). */
	public void addSuccessor(ControlFlowNode successor) {
		if (!successors.contains(successor)) {
			successors.add(successor);
			successor.predecessors.add(this);
		}
	}

	/** Returns the id. */
	public int getId() {
		return id;
	}

	/** Returns the tokens. */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns whether the node stands for no statement of the code. */
	public boolean isSynthetic() {
		return synthetic;
	}

	/** Returns whether the node assumes the outcome of a condition. */
	public boolean isAssumeNode() {
		return assumeNode;
	}

	/** Returns the reads and writes. */
	public ReadWriteInfo getReadWriteInfo() {
		return readWriteInfo;
	}

	/** Returns the successors. */
	public List<ControlFlowNode> getSuccessors() {
		return successors;
	}

	/** Returns the predecessors. */
	public List<ControlFlowNode> getPredecessors() {
		return predecessors;
	}

	/** Returns the graphs of the lambdas defined in this node. */
	public List<ControlFlowGraph> getLambdas() {
		return lambdas;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return id + ": " + tokens.stream().map(IToken::getText).collect(Collectors.joining(" "));
	}
}
