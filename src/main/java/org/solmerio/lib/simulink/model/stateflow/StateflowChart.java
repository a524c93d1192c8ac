package org.solmerio.lib.simulink.model.stateflow;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.simulink.model.SimulinkElementBase;

/**
 * A Stateflow chart (or the viewer of a subcharted state) with the nodes
 * drawn directly in it.
 */
public class StateflowChart extends SimulinkElementBase {

	/** The Stateflow id. */
	private final String id;

	/** The resolved id: the path of the chart's block in the model. */
	private final String resolvedId;

	/** The nodes. */
	private final List<StateflowNodeBase> nodes = new ArrayList<>();

	/** Constructor. */
	public StateflowChart(String id, String resolvedId) {
		this.id = id;
		this.resolvedId = resolvedId;
	}

	/** {@inheritDoc} */
	@Override
	public String getId() {
		return id;
	}

	/** Returns the path of the chart's block in the model (for a viewer: that of its chart and state). */
	public String getResolvedId() {
		return resolvedId;
	}

	/** Returns the nodes drawn directly in the chart. */
	public List<StateflowNodeBase> getNodes() {
		return nodes;
	}

	/** Adds a node. */
	public void addNode(StateflowNodeBase node) {
		node.setParentChart(this);
		nodes.add(node);
	}
}
