package com.melnevo.index.repository.git.gerrit;

/** The settings of a Gerrit connector that decide how analysis results are uploaded as reviews. */
public class GerritConfigurationParameters {

	/** Whether yellow findings are ignored when voting. */
	public final boolean isIgnoreYellowFindingsForVotesEnabled;

	/** Whether yellow findings are ignored when commenting. */
	public final boolean isIgnoreYellowFindingsForCommentsEnabled;

	/** Whether detailed line comments are enabled. */
	public final boolean isDetailedLineCommentsEnabled;

	/** Constructor. */
	public GerritConfigurationParameters(boolean isIgnoreYellowFindingsForVotesEnabled,
			boolean isIgnoreYellowFindingsForCommentsEnabled, boolean isDetailedLineCommentsEnabled) {
		this.isIgnoreYellowFindingsForVotesEnabled = isIgnoreYellowFindingsForVotesEnabled;
		this.isIgnoreYellowFindingsForCommentsEnabled = isIgnoreYellowFindingsForCommentsEnabled;
		this.isDetailedLineCommentsEnabled = isDetailedLineCommentsEnabled;
	}
}
