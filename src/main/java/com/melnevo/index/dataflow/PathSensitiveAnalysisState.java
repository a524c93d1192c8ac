package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.PathFeasibilityLattice.EFeasibility;

import java.util.Map;
import java.util.Objects;

/** The state of a path-sensitive dataflow analysis on one path: the value and the nullness of each variable. */
public class PathSensitiveAnalysisState<ValueT> {

	/** The value of each variable. */
	private final Map<String, ValueT> valueState;

	/** The nullness of each variable on this path. */
	public final Map<String, EFeasibility> feasibilityState;

	/** Constructor. */
	public PathSensitiveAnalysisState(Map<String, ValueT> valueState, Map<String, EFeasibility> feasibilityState) {
		this.valueState = valueState;
		this.feasibilityState = feasibilityState;
	}

	/** Returns the value of each variable. */
	public Map<String, ValueT> getValueState() {
		return valueState;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PathSensitiveAnalysisState)) {
			return false;
		}
		PathSensitiveAnalysisState<?> other = (PathSensitiveAnalysisState<?>) obj;
		return valueState.equals(other.valueState) && feasibilityState.equals(other.feasibilityState);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(valueState, feasibilityState);
	}
}
