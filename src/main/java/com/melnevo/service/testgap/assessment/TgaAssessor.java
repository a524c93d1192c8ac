package com.melnevo.service.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.service.testgap.index.UnassessedTestGapData;
import com.melnevo.service.testgap.index.UnassessedTestGapData.UnassessedMethodData;

/**
 * Assesses the methods of a test gap analysis against a baseline: methods created after it are added,
 * methods changed after it modified, the others unchanged; a method is tested if it was executed after its
 * last change, and executed if it was executed after the baseline.
 */
public class TgaAssessor {

	/** The baseline. */
	private final long baselineTimestamp;

	/** Whether the view is execution only. */
	private final boolean executionOnly;

	/** Whether the view is churn only. */
	private final boolean churn;

	/** Constructor. */
	public TgaAssessor(long baselineTimestamp, boolean executionOnly, boolean churn) {
		this.baselineTimestamp = baselineTimestamp;
		this.executionOnly = executionOnly;
		this.churn = churn;
	}

	/** Assesses the methods. */
	public AssessedTgaData assess(UnassessedTestGapData data) {
		AssessedTgaData result = new AssessedTgaData();
		for (UnassessedMethodData method : data.getMethods()) {
			ETgaAssessment assessment = assess(method);
			result.addMethod(new AssessedTgaData.AssessedMethodData(method.getLocation(), method.getMethodName(),
					assessment, getState(assessment)));
		}
		return result;
	}

	/** Assesses a method. */
	private ETgaAssessment assess(UnassessedMethodData method) {
		boolean executed = method.getLastTestedTimestamp() >= baselineTimestamp
				&& method.getLastTestedTimestamp() != UnassessedTestGapData.NEVER_TESTED;
		if (method.getLastChangeTimestamp() <= baselineTimestamp) {
			if (executed) {
				return ETgaAssessment.UNCHANGED_EXECUTED;
			}
			return ETgaAssessment.UNCHANGED_NOT_EXECUTED;
		}
		boolean tested = method.getLastTestedTimestamp() >= method.getLastChangeTimestamp();
		if (method.getCreationTimestamp() > baselineTimestamp) {
			if (tested) {
				return ETgaAssessment.ADDED_TESTED;
			}
			if (executed) {
				return ETgaAssessment.ADDED_EXECUTED_BEFORE_CHANGE;
			}
			return ETgaAssessment.ADDED_NOT_EXECUTED;
		}
		if (tested) {
			return ETgaAssessment.MODIFIED_TESTED;
		}
		if (executed) {
			return ETgaAssessment.MODIFIED_EXECUTED_BEFORE_CHANGE;
		}
		return ETgaAssessment.MODIFIED_NOT_EXECUTED;
	}

	/** Returns the state of the assessment in the view of this assessor. */
	private ETestGapState getState(ETgaAssessment assessment) {
		if (executionOnly) {
			return assessment.executionState;
		}
		if (churn) {
			return assessment.churnState;
		}
		return assessment.testGapState;
	}
}
