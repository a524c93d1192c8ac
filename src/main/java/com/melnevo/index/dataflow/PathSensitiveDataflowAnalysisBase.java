/*
 * Runs a path-sensitive dataflow analysis in which each node's state is a set of per-path states.
 * Each path state pairs a value map with a nullness-feasibility map per variable. The start state
 * gives every defined variable the lattice bottom and UNKNOWN feasibility. transform updates
 * feasibility from the node's writes and leaves value changes to the subclass's transformValues.
 * Path states are dropped when any variable becomes INFEASIBLE_VALUE, join unions the path sets,
 * and getResult collapses each node's set into one value map by least upper bound.
 */
package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.PathFeasibilityLattice.EFeasibility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * A base class for path-sensitive analysis tracking a value of type {@link ValueT} for every variable. The side effects
 * of assumes nodes are also tracked.
 */
public abstract class
PathSensitiveDataflowAnalysisBase<ValueT> extends
		DataflowAnalysisBase<Set<PathSensitiveAnalysisState<ValueT>>, PathSensitiveAnalysisState<ValueT>, DataflowAnalysisResult<String, ValueT>> {

	@Override
	protected Set<PathSensitiveAnalysisState<ValueT>> getDefaultState(ControlFlowGraph cfg, ControlFlowNode node) {
		// An empty set means no path has reached the node yet.
		return new HashSet<>();
	}

	@Override
	protected boolean addToOutState(PathSensitiveAnalysisState<ValueT> transformationResult,
			Set<PathSensitiveAnalysisState<ValueT>> outputState, ControlFlowNode node) {
		// isFeasible is checked first, so infeasible path states never enter the set; the result
		// is true only when a feasible state that was not already present got added.
		return isFeasible(transformationResult) && outputState.add(transformationResult);
	}

	@Override
	protected PathSensitiveAnalysisState<ValueT> getStartingInput(ControlFlowGraph cfg) {
		Map<String, ValueT> valueState = new HashMap<>();
		Map<String, EFeasibility> feasibilityState = new HashMap<>();
		for (String variable : cfg.getDefinedVariables()) {
			valueState.put(variable, getLattice().getBottom());
			feasibilityState.put(variable, EFeasibility.UNKNOWN);
		}
		return new PathSensitiveAnalysisState<>(valueState, feasibilityState);
	}

	@Override
	protected boolean isFeasible(PathSensitiveAnalysisState<ValueT> transformationResult) {
		// A single variable marked INFEASIBLE_VALUE is enough to reject the whole path state.
		return !transformationResult.feasibilityState.values().contains(EFeasibility.INFEASIBLE_VALUE);
	}

	@Override
	protected Set<PathSensitiveAnalysisState<ValueT>> join(List<Set<PathSensitiveAnalysisState<ValueT>>> states,
			ControlFlowNode node) {
		// The union keeps paths apart instead of merging their values; equal path states coming
		// from several predecessors collapse into one set element.
		return CollectionUtils.unionSetAll(states);
	}

	@Override
	protected PathSensitiveAnalysisState<ValueT> transform(ControlFlowNode block,
			PathSensitiveAnalysisState<ValueT> input) {
		// Copies the feasibility map so the input path state, which may also sit in other sets, is
		// not mutated.
		Map<String, EFeasibility> newFeasibilityState = new HashMap<>(input.feasibilityState);
		for (VariableWrite assignment : block.getReadWriteInfo().getAllWrites()) {
			// Writes are applied in order against the map being built, so a VARIABLE write sees an
			// earlier write of the same node.
			processAssignmentFeasibilityValue(assignment, newFeasibilityState, block.isAssumeNode());
		}
		Map<String, ValueT> values = transformValues(block, input);
		return new PathSensitiveAnalysisState<>(values, newFeasibilityState);
	}

	/**
	 * Returns the transformed values.
	 */
	protected abstract Map<String, ValueT> transformValues(ControlFlowNode block, PathSensitiveAnalysisState<ValueT> input);

	/**
	 * Processes the feasibility of an assignment and applies it to the state.
	 */
	private static void processAssignmentFeasibilityValue(VariableWrite assignment,
			Map<String, EFeasibility> newState, boolean isAssume) throws AssertionError {
		EFeasibility newValue;
		switch (assignment.getType()) {
		case NULL:
			newValue = EFeasibility.NULL;
			break;
		case EMPTY:
		case VALUE:
			newValue = EFeasibility.NON_NULL;
			break;
		case OTHER:
			newValue = EFeasibility.UNKNOWN;
			break;
		case VARIABLE:
			// Copies the source variable's feasibility, e.g. after y = x with x NULL, y becomes
			// NULL; an unknown source gives UNKNOWN.
			newValue = newState.getOrDefault(assignment.getValueVariable(), EFeasibility.UNKNOWN);
			break;
		default:
			// After the failed assertion the method returns without touching the state.
			CCSMAssert.fail("Unhandled assignment type: " + assignment.getType());
			return;
		}

		// On assume nodes the new feasibility is joined with the variable's existing one through
		// PathFeasibilityLattice instead of replacing it as ordinary writes do.
		if (isAssume) {
			EFeasibility oldValue = newState.getOrDefault(assignment.getChangedVariable(), EFeasibility.UNKNOWN);
			newValue = PathFeasibilityLattice.INSTANCE.leastUpperBound(newValue, oldValue);
		}

		newState.put(assignment.getChangedVariable(), newValue);
	}

	@Override
	protected DataflowAnalysisResult<String, ValueT> getResult(ControlFlowGraph cfg,
			Map<ControlFlowNode, Set<PathSensitiveAnalysisState<ValueT>>> outStates) {

		Map<ControlFlowNode, Set<PathSensitiveAnalysisState<ValueT>>> states = outStates;

		// For forward analyses the reported states come from computeInStates(cfg) instead of the
		// out-states passed in; backward analyses report the out-states.
		if (getDirection() == EDirection.FORWARD) {
			states = computeInStates(cfg);
		}

		Map<ControlFlowNode, Map<String, ValueT>> results = new HashMap<>();
		for (Entry<ControlFlowNode, Set<PathSensitiveAnalysisState<ValueT>>> entry : states.entrySet()) {
			UnmodifiableMap<String, ValueT> mergedState = merge(entry.getValue(), cfg);
			results.put(entry.getKey(), mergedState);
		}

		return new DataflowAnalysisResult<>(cfg, results);
	}

	/**
	 * Merges the given states from different paths back into a regular state.
	 */
	private UnmodifiableMap<String, ValueT> merge(Set<PathSensitiveAnalysisState<ValueT>> states, ControlFlowGraph cfg) {
		Map<String, ValueT> mergedState = new HashMap<>();
		for (String variable : cfg.getDefinedVariables()) {
			// Starts from bottom and joins each path's value; variables absent from a path state
			// are skipped, and an empty set yields bottom for every variable. Example: paths with
			// x→A and x→B give lub(lub(bottom, A), B).
			ValueT value = getLattice().getBottom();
			for (PathSensitiveAnalysisState<ValueT> state : states) {
				ValueT valueToMerge = state.getValueState().get(variable);
				if (valueToMerge != null) {
					value = getLattice().leastUpperBound(value, valueToMerge);
				}
			}
			mergedState.put(variable, value);
		}
		return CollectionUtils.asUnmodifiable(mergedState);
	}

	/**
	 * Returns the lattice used for the analysis.
	 */
	protected abstract ILattice<ValueT> getLattice();
}
