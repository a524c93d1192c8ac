package org.solmerio.engine.index.run.progress;

import java.util.EnumSet;

/** The state of the analysis of a project (or branch). */
public enum EAnalysisState {

	/** The project was just created and no revision is analyzed yet. */
	INITIAL_ANALYSIS,

	/** The history of the project is being analyzed. */
	HISTORY_ANALYSIS,

	/** The analysis is being redone after a rollback. */
	ROLLBACK_ANALYSIS,

	/** The history is analyzed; new commits are analyzed as they come. */
	LIVE_ANALYSIS;

	/** The states before the analysis reaches {@link #LIVE_ANALYSIS}. */
	public static final EnumSet<EAnalysisState> INTERMEDIATE_ANALYSIS_STATES = EnumSet.of(
			INITIAL_ANALYSIS, HISTORY_ANALYSIS, ROLLBACK_ANALYSIS);

	/**
	 * Returns the state after a rollback: a project still in its initial analysis
	 * stays there, all others are in rollback analysis.
	 */
	public static EAnalysisState getAnalysisStateAfterRollback(EAnalysisState state) {
		if (state == INITIAL_ANALYSIS) {
			return INITIAL_ANALYSIS;
		}
		return ROLLBACK_ANALYSIS;
	}
}
