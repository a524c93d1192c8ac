package com.melnevo.service.testgap.table;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.EMetricValueType;

import com.melnevo.index.testgap.ETestGapState;

/**
 * The numbers of methods in the states of a view of the test gap table; a <code>null</code> number means
 * the view does not have that state.
 */
public class TgaAssessment implements ITgaValue {

	/** The numbers by state, only of the states of the view. */
	private final Map<ETestGapState, Integer> counts = new LinkedHashMap<>();

	/**
	 * Constructor. In the execution view, the tested changes are the executed and the unchanged the not
	 * executed methods.
	 */
	public TgaAssessment(Integer untestedAdditions, Integer untestedChanges, Integer testedChanges,
			Integer unchanged) {
		put(ETestGapState.UNTESTED_ADDITION, untestedAdditions);
		put(ETestGapState.UNTESTED_CHANGE, untestedChanges);
		boolean executionView = untestedAdditions == null && untestedChanges == null;
		if (executionView) {
			put(ETestGapState.EXECUTED, testedChanges);
			put(ETestGapState.NOT_EXECUTED, unchanged);
		} else {
			put(ETestGapState.TESTED_CHURN, testedChanges);
			put(ETestGapState.UNCHANGED, unchanged);
		}
	}

	/** Stores a number, unless it is null. */
	private void put(ETestGapState state, Integer count) {
		if (count != null) {
			counts.put(state, count);
		}
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.COUNTER_SET;
	}

	/** {@inheritDoc} */
	@Override
	public Object getSerializableValue() {
		Map<String, Integer> result = new LinkedHashMap<>();
		counts.forEach((state, count) -> result.put(state.name(), count));
		return result;
	}
}
