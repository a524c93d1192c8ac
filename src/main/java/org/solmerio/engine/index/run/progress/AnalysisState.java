package org.solmerio.engine.index.run.progress;

import java.io.Serializable;

/** The analysis state of a branch together with the timestamp up to which it holds. */
public class AnalysisState implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The timestamp. */
	private final long timestamp;

	/** The state. */
	private final EAnalysisState state;

	/** Constructor. */
	public AnalysisState(Long timestamp, EAnalysisState state) {
		this.timestamp = timestamp;
		this.state = state;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the state. */
	public EAnalysisState getState() {
		return state;
	}
}
