package org.solmerio.engine.index.shared;

/** Constants of the uploaded test executions. */
public class ExternalTestExecutionConstants {

	/** The prefix of the uniform paths of test executions. */
	public static final String TEST_EXECUTIONS_PATH_PREFIX = "-test-executions-";
}
