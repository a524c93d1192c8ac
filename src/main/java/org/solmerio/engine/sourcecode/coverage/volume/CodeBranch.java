package org.solmerio.engine.sourcecode.coverage.volume;

import java.io.Serializable;

/**
 * A coverable branch of the code: one outcome of a decision at a line.
 */
public class CodeBranch implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The 1-based line of the decision. */
	private final int line;

	/** The outcome of the decision the branch stands for (e.g. "true", "false", "case 1"). */
	private final String outcome;

	/** Constructor. */
	public CodeBranch(int line, String outcome) {
		this.line = line;
		this.outcome = outcome;
	}

	/** Returns the 1-based line of the decision. */
	public int getLine() {
		return line;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "line " + line + ": " + outcome;
	}
}
