package com.melnevo.index.dataflow;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** The graph along which a dataflow analysis propagates its states. */
public interface IDataFlowGraph {

	/** Returns the entry node. */
	ControlFlowNode getEntry();

	/** Returns the exit node. */
	ControlFlowNode getExit();

	/** Returns the successors of the given node. */
	UnmodifiableList<ControlFlowNode> getSuccessors(ControlFlowNode node);

	/** Returns the predecessors of the given node. */
	UnmodifiableList<ControlFlowNode> getPredecessors(ControlFlowNode node);
}
