package com.melnevo.service.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;

/**
 * The assessment of a method in a test gap analysis: how it changed since the baseline and whether it was
 * executed, with its state in each view (test gaps, execution only, churn only).
 */
public enum ETgaAssessment {

	/** Added after the baseline and executed after its last change. */
	ADDED_TESTED(ETestGapState.TESTED_CHURN, ETestGapState.EXECUTED, ETestGapState.UNTESTED_ADDITION),

	/** Added after the baseline and executed, but not after its last change. */
	ADDED_EXECUTED_BEFORE_CHANGE(ETestGapState.UNTESTED_ADDITION, ETestGapState.EXECUTED,
			ETestGapState.UNTESTED_ADDITION),

	/** Added after the baseline and not executed since then. */
	ADDED_NOT_EXECUTED(ETestGapState.UNTESTED_ADDITION, ETestGapState.NOT_EXECUTED, ETestGapState.UNTESTED_ADDITION),

	/** Existed at the baseline, changed since, and executed after its last change. */
	MODIFIED_TESTED(ETestGapState.TESTED_CHURN, ETestGapState.EXECUTED, ETestGapState.UNTESTED_CHANGE),

	/** Existed at the baseline, changed since, and executed, but not after its last change. */
	MODIFIED_EXECUTED_BEFORE_CHANGE(ETestGapState.UNTESTED_CHANGE, ETestGapState.EXECUTED,
			ETestGapState.UNTESTED_CHANGE),

	/** Existed at the baseline, changed since, and not executed since the baseline. */
	MODIFIED_NOT_EXECUTED(ETestGapState.UNTESTED_CHANGE, ETestGapState.NOT_EXECUTED, ETestGapState.UNTESTED_CHANGE),

	/** Not changed since the baseline and executed since then. */
	UNCHANGED_EXECUTED(ETestGapState.UNCHANGED, ETestGapState.EXECUTED, ETestGapState.UNCHANGED),

	/** Not changed since the baseline and not executed since then. */
	UNCHANGED_NOT_EXECUTED(ETestGapState.UNCHANGED, ETestGapState.NOT_EXECUTED, ETestGapState.UNCHANGED);

	/** The state in the test gap view. */
	public final ETestGapState testGapState;

	/** The state in the view of execution only. */
	public final ETestGapState executionState;

	/** The state in the view of churn only (test data is not looked at). */
	public final ETestGapState churnState;

	/** Constructor. */
	ETgaAssessment(ETestGapState testGapState, ETestGapState executionState, ETestGapState churnState) {
		this.testGapState = testGapState;
		this.executionState = executionState;
		this.churnState = churnState;
	}
}
