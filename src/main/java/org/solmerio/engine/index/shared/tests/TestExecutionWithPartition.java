package org.solmerio.engine.index.shared.tests;

import java.io.Serializable;

/**
 * Test execution with the partition from which it is sourced and a timestamp.
 */
public class TestExecutionWithPartition implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Test execution. */
	private final TestExecution testExecution;

	/** Partition. */
	private final String partition;

	/** Timestamp of the test execution. */
	private final long timestamp;

	/** Constructor. */
	public TestExecutionWithPartition(TestExecution testExecution, String partition, long timestamp) {
		// The whole object is serialized by TestExecutionIndex, so the held TestExecution must
		// remain Serializable. The timestamp is stored as given without any check.
		this.testExecution = testExecution;
		this.partition = partition;
		this.timestamp = timestamp;
	}

	/** Test execution. */
	public TestExecution getTestExecution() {
		return testExecution;
	}

	/** Partition. */
	public String getPartition() {
		return partition;
	}

	/** Timestamp of the test execution. */
	public long getTimestamp() {
		return timestamp;
	}
}
