package com.melnevo.index.dataflow;

import java.util.Map;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * The result of a dataflow analysis.
 */
public class DataflowAnalysisResult<KeyT, ValueT> {

	/** The original Control Flow Graph. */
	private final ControlFlowGraph cfg;

	/** The actual dataflow analysis result. */
	private final TwoDimHashMap<ControlFlowNode, KeyT, ValueT> facts;

	/** Constructor. */
	public DataflowAnalysisResult(ControlFlowGraph cfg) {
		this.facts = new TwoDimHashMap<ControlFlowNode, KeyT, ValueT>();
		this.cfg = cfg;
	}

	/** Constructor. */
	public DataflowAnalysisResult(ControlFlowGraph cfg,
			Map<ControlFlowNode, Map<KeyT, ValueT>> inStates) {
		this.cfg = cfg;
		this.facts = new TwoDimHashMap<ControlFlowNode, KeyT, ValueT>();

		// Flattens node to key to value maps; a node whose map is empty adds no facts.
		for (Map.Entry<ControlFlowNode, Map<KeyT, ValueT>> outerEntry : inStates
				.entrySet()) {
			for (Map.Entry<KeyT, ValueT> innerEntry : outerEntry.getValue()
					.entrySet()) {
				addFact(outerEntry.getKey(), innerEntry.getKey(),
						innerEntry.getValue());
			}
		}
	}

	/**
	 * Sets a value (or way) of reaching for a certain variable at this block.
	 */
	public void addFact(ControlFlowNode block, KeyT key, ValueT value) {
		// Adding the same node and key again overwrites the earlier value.
		facts.putValue(block, key, value);
	}

	/** Getter. */
	public ControlFlowGraph getControlFlowGraph() {
		return cfg;
	}

	/** Getter. */
	public TwoDimHashMap<ControlFlowNode, KeyT, ValueT> getFacts() {
		return facts;
	}
}
