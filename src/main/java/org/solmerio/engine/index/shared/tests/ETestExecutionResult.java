package org.solmerio.engine.index.shared.tests;

/** The results of the execution of a test. */
public enum ETestExecutionResult {

	/** The test passed. */
	PASSED,

	/** The test was ignored. */
	IGNORED,

	/** The test was skipped. */
	SKIPPED,

	/** The test failed: an assertion did not hold. */
	FAILURE,

	/** The test failed with an unexpected error. */
	ERROR
}
