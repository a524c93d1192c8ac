package com.melnevo.service.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/** Utility methods to aggregate TGA data. */
public class TgaAggregationUtils {

	/** Counts the number of methods in a given state */
	public static CounterSet<ETestGapState> countStates(AssessedTgaData assessedTestGapData) {
		return countStates(assessedTestGapData.getMethods());
	}

	/** Counts the number of methods in a given state */
	public static CounterSet<ETestGapState> countStates(List<AssessedTgaData.AssessedMethodData> methods) {
		return new CounterSet<>(CollectionUtils.map(methods, AssessedTgaData.AssessedMethodData::getTestGapState));
	}

	/** Counts the total number of test gaps in the given report */
	public static int countTestGaps(AssessedTgaData data) {
		return countTestGaps(data.getMethods());
	}

	/** Counts the total number of test gaps in the given methods */
	public static int countTestGaps(List<AssessedTgaData.AssessedMethodData> assessedTestGapData) {
		CounterSet<ETestGapState> stateCounter = countStates(assessedTestGapData);
		return countTestGaps(stateCounter);
	}

	/** @return the number of test gaps (untested additions and untested changes) in the state counter */
	public static int countTestGaps(CounterSet<ETestGapState> stateCounter) {
		// Only untested additions and untested changes count as test gaps. EXECUTED and
		// TESTED_CHURN methods add nothing here, so a counter holding only those yields 0.
		return stateCounter.getValue(ETestGapState.UNTESTED_ADDITION) + stateCounter.getValue(
				ETestGapState.UNTESTED_CHANGE);
	}

	/** Calculates the ratio of untested added methods to all test gaps */
	public static double calculateUntestedAddedMethodsRatio(CounterSet<ETestGapState> stateCounter) {
		return calculateRatio(ETestGapState.UNTESTED_ADDITION, stateCounter);
	}

	/** Calculates the ratio of untested changed methods to all test gaps */
	public static double calculateUntestedChangedMethodsRatio(CounterSet<ETestGapState> stateCounter) {
		return calculateRatio(ETestGapState.UNTESTED_CHANGE, stateCounter);
	}

	private static double calculateRatio(ETestGapState untestedState, CounterSet<ETestGapState> stateCounter) {
		// The divisor is a double so that the division below is floating-point; an int divisor
		// would truncate every ratio under 1 to 0.
		double divisor = countTestGaps(stateCounter);

		// With no test gaps, return 0.0 instead of NaN from 0/0.
		if (divisor == 0) {
			return 0.0;
		}

		return stateCounter.getValue(untestedState) / divisor;
	}

	/**
	 * Calculates a ratio with the provided Report. Can either be execution only or "normal".
	 *
	 * @param exectionOnly whether this is a execution only ratio
	 * @param data         the {@link AssessedTgaData}
	 */
	public static double calculateRatio(boolean exectionOnly, AssessedTgaData data) {
		return calculateRatio(exectionOnly, countStates(data));
	}

	/**
	 * Calculates a ratio with the provided counter set. Can either be execution only or "normal".
	 *
	 * @param executionOnly whether this is a execution only ratio
	 * @param stateCounter the {@link CounterSet} to use
	 */
	public static double calculateRatio(boolean executionOnly, CounterSet<ETestGapState> stateCounter) {
		double ratioDividend;
		double ratioDivisor;

		// Execution-only mode divides executed methods by all counted methods. For example, 3
		// executed out of 12 gives 0.25.
		if (executionOnly) {
			ratioDividend = stateCounter.getValue(ETestGapState.EXECUTED);
			ratioDivisor = stateCounter.getTotal();
		} else {
			// Normal mode divides gaps by gaps plus tested churn. For example, 4 gaps and 12
			// tested churn give 4/16 = 0.25.
			ratioDividend = countTestGaps(stateCounter);
			ratioDivisor = ratioDividend + stateCounter.getValue(ETestGapState.TESTED_CHURN);
		}

		// An empty counter, or one with no gaps and no tested churn, returns 0.0 instead of NaN.
		if (ratioDivisor == 0.0) {
			return 0.0;
		}
		return ratioDividend / ratioDivisor;
	}
}
