package org.solmerio.engine.controlflowgraph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * The control flow graph of one method: an entry node (the method head, which writes the
 * parameters), the statement nodes and a synthetic exit node.
 */
public class ControlFlowGraph {

	/** The name of the method. */
	private final String methodName;

	/** The entities the graph was built from (the method). */
	private final List<ShallowEntity> entities;

	/** The entry node. */
	private final ControlFlowNode root;

	/** The synthetic exit node. */
	private final ControlFlowNode exitNode;

	/** The variables defined in the method (parameters and locals). */
	private final Set<String> definedVariables = new HashSet<>();

	/** The variables used in the method but defined outside it (fields, globals). */
	private final Set<String> usedGlobalVariables = new HashSet<>();

	/** Constructor. */
	public ControlFlowGraph(String methodName, List<ShallowEntity> entities, ControlFlowNode root,
			ControlFlowNode exitNode) {
		this.methodName = methodName;
		this.entities = entities;
		this.root = root;
		this.exitNode = exitNode;
	}

	/** Returns the name of the method. */
	public String getMethodName() {
		return methodName;
	}

	/** Returns the entities the graph was built from. */
	public List<ShallowEntity> getEntities() {
		return entities;
	}

	/** Returns the entry node. */
	public ControlFlowNode getRoot() {
		return root;
	}

	/** Returns the synthetic exit node. */
	public ControlFlowNode getExitNode() {
		return exitNode;
	}

	/** Returns the variables defined in the method. */
	public Set<String> getDefinedVariables() {
		return definedVariables;
	}

	/** Returns the variables used in the method but defined outside it. */
	public Set<String> getUsedGlobalVariables() {
		return usedGlobalVariables;
	}

	/** Returns all nodes reachable from the root, depth first. */
	public List<ControlFlowNode> listDepthFirst() {
		List<ControlFlowNode> result = new ArrayList<>();
		Set<ControlFlowNode> seen = new HashSet<>();
		Deque<ControlFlowNode> stack = new ArrayDeque<>();
		stack.push(root);
		while (!stack.isEmpty()) {
			ControlFlowNode node = stack.pop();
			if (!seen.add(node)) {
				continue;
			}
			result.add(node);
			List<ControlFlowNode> successors = node.getSuccessors();
			for (int i = successors.size() - 1; i >= 0; i--) {
				stack.push(successors.get(i));
			}
		}
		return result;
	}
}
