package org.solmerio.engine.sourcecode.coverage;

/** Probe for simple statement coverage. */
public class SimpleStatementCoverageProbe extends CoverageProbeBase {

	/** Version. */
	private static final long serialVersionUID = 1L;

	/** Execution count. */
	private final int executionCount;

	/** Constructor. */
	public SimpleStatementCoverageProbe(int line, int executionCount) {
		super(line);
		this.executionCount = executionCount;
	}

	/** Getter for execution count. */
	public int getExecutionCount() {
		return executionCount;
	}

	@Override
	public String toString() {
		return "line " + getLine() + " executed " + executionCount + " times";
	}

	/** Counts the number of coverable events in this probe */
	@Override
	public int getCoverableCount() {
		return 1;
	}

	/** Counts the number of coverage events in this probe */
	@Override
	public int getCoveredCount() {
		// Any positive count is exactly one covered event, so the result is 0 or 1 against a
		// coverable count of 1.
		if (executionCount > 0) {
			return 1;
		}
		return 0;
	}
}
