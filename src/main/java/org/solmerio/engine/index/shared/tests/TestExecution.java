package org.solmerio.engine.index.shared.tests;

import java.io.Serializable;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** A single test execution. */
public class TestExecution implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Name of this test execution. */
	private final String uniformPath;

	/** Duration that it took to execute the test in milliseconds. */
	private final double durationMillis;

	/** Result after execution. */
	private final ETestExecutionResult result;

	/** Failure message. This can be <code>null</code>. */
	@Nullable
	private final String failureMessage;

	/** Constructor for single tests that did not fail. */
	public TestExecution(String name, double durationMillis, ETestExecutionResult result) {
		// Stores a null failure message, for which getFailureMessage returns an empty Optional.
		this(name, durationMillis, result, null);
	}

	/** Constructor for single tests. */
	public TestExecution(String name, double durationMillis, ETestExecutionResult result, String failureMessage) {
		// The name argument is kept as the uniform path, which is the value isTestExecutionPath
		// checks.
		this.uniformPath = name;
		this.durationMillis = durationMillis;
		this.result = result;
		this.failureMessage = failureMessage;
	}

	/** Gets uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Gets duration in milliseconds. */
	public double getDurationMillis() {
		return durationMillis;
	}

	/** Gets result. */
	public ETestExecutionResult getResult() {
		return result;
	}

	/** Gets failure message. Can be empty if this test execution did not fail. */
	public Optional<String> getFailureMessage() {
		return Optional.ofNullable(failureMessage);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "TestExecution [name=" + uniformPath + ", durationMillis=" + durationMillis + "result=" + result
				+ ", failureMessage=" + failureMessage + "]]";
	}

	/**
	 * Indicates whether the given path points to a test execution, i.e. it
	 * starts with the test execution prefix.
	 */
	public static boolean isTestExecutionPath(String uniformPath) {
		if (StringUtils.isEmpty(uniformPath)) {
			return false;
		}

		// null and "" return false before startsWith is reached. Example: "-test-executions-a/B"
		// gives true, "a/-test-executions-" gives false.
		return uniformPath.startsWith("-test-executions-");
	}

	/** Returns whether this execution is a failure. */
	public boolean isFailure() {
		// IGNORED and SKIPPED do not count as failures, although createAssessment rates them
		// yellow.
		return result == ETestExecutionResult.ERROR || result == ETestExecutionResult.FAILURE;
	}
	
	/** Creates assessment. */
	public Assessment createAssessment () {
		// A null result throws NullPointerException at the switch. Constants not listed below map
		// to UNKNOWN.
		switch (result) {
		case PASSED:
			return new Assessment(ETrafficLightColor.GREEN);
		case IGNORED: 
			return new Assessment(ETrafficLightColor.YELLOW);
		case SKIPPED:
			return new Assessment(ETrafficLightColor.YELLOW);
		case ERROR:
			return new Assessment(ETrafficLightColor.RED);
		case FAILURE:
			return new Assessment(ETrafficLightColor.RED);
		default:
			return new Assessment(ETrafficLightColor.UNKNOWN);
		}
	}
}
