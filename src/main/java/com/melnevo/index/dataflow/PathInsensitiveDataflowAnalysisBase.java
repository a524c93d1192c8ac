package com.melnevo.index.dataflow;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * BaseClass for path insensitive analyses. It uses two maps: One for the state
 * during iteration and for the result.
 * 
 * @param <KeyT>
 *            the type of the variables (a value is always uniquely identified
 *            by a variable within a CFG)
 * @param <ValueT>
 *            the type of the value to store for this variable
 */
public abstract class PathInsensitiveDataflowAnalysisBase<KeyT, ValueT>
		extends
		DataflowAnalysisBase<Map<KeyT, ValueT>, UnmodifiableMap<KeyT, ValueT>, DataflowAnalysisResult<KeyT, ValueT>> {

	/** {@inheritDoc} */
	@Override
	protected boolean addToOutState(UnmodifiableMap<KeyT, ValueT> transformationResult,
			Map<KeyT, ValueT> outputState, ControlFlowNode node) {
		// Merging with the current out state makes the state only grow, which lets the work list
		// terminate.
		UnmodifiableMap<KeyT, ValueT> mergedState = join(Arrays.asList(
				transformationResult, outputState), node);
		// Comparison is by map content, so an unchanged join stops propagation.
		if (mergedState.equals(outputState)) {
			return false;
		}

		// The map is updated in place because the base class keeps this same instance in its
		// outStates.
		outputState.clear();
		outputState.putAll(mergedState);

		return true;
	}

	/**
	 * Whether current path is valid or not (default is true). If this method is
	 * overridden, an analysis can prove early (e.g. before whole transformation
	 * took place) that a path is not valid.
	 */
	@Override
	protected boolean isFeasible(UnmodifiableMap<KeyT, ValueT> transformationResult) {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected UnmodifiableMap<KeyT, ValueT> getDefaultInput(ControlFlowGraph cfg,
			ControlFlowNode node) {
		return CollectionUtils.asUnmodifiable(getDefaultState(cfg,
				node));
	}

	/** {@inheritDoc} */
	@Override
	protected DataflowAnalysisResult<KeyT, ValueT> getResult(ControlFlowGraph cfg,
			Map<ControlFlowNode, Map<KeyT, ValueT>> outStates) {
		// Here the out states hold facts for the end of the node in backward direction; joining
		// over CFG successors gives the result per node.
		if (getDirection() == EDirection.BACKWARD) {
			// For backward analysis we need to calculate the final result from
			// the out states.
			return new DataflowAnalysisResult<KeyT, ValueT>(cfg, computeInStates(cfg));
		}

		return new DataflowAnalysisResult<KeyT, ValueT>(cfg, outStates);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected UnmodifiableMap<KeyT, ValueT> join(
			List<Map<KeyT, ValueT>> states, ControlFlowNode node) {
		Map<KeyT, ValueT> outState = new HashMap<KeyT, ValueT>();
		for (Map<KeyT, ValueT> inState : states) {
			for (Map.Entry<KeyT, ValueT> entry : inState.entrySet()) {
				KeyT variable = entry.getKey();
				// The first value for a variable is joined with the lattice bottom.
				ValueT oldValue = outState.get(variable);
				if (oldValue == null) {
					oldValue = getLattice().getBottom();
				}

				ValueT newValue = getLattice().leastUpperBound(oldValue,
						entry.getValue());
				outState.put(variable, newValue);
			}
		}

		// The join result is read-only; addToOutState copies it into the mutable out state.
		return CollectionUtils.asUnmodifiable(outState);
	}

	/** Getter. */
	protected abstract ILattice<ValueT> getLattice();
}
