package com.melnevo.index.repository.git.common;

import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;

import java.util.EnumSet;

import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.run.progress.EAnalysisState;

/**
 * Provides configuration options for Git connectors that support voting.
 */
public abstract class VoteSupportingGitRepositoryConnectorDescriptorBase extends
		GitRepositoryConnectorDescriptor {

	public static final String ENABLE_VOTING_OPTION_NAME = "Enable Voting";

	/**
	 * Voting is off unless switched on. Of the four options here, only this one requires
	 * re-analysis when changed.
	 */
	public static final boolean ENABLE_VOTING_DEFAULT = false;

	public static final String ENABLE_DETAILED_LINE_COMMENTS_OPTION_NAME = "Enable Detailed Line Comments";

	/**
	 * Detailed line comments are the only option here that is on by default.
	 */
	public static final boolean ENABLE_DETAILED_LINE_COMMENTS_DEFAULT = true;

	public static final String ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_OPTION_NAME = "Ignore Yellow Findings For Votes";

	public static final String ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_OPTION_NAME = "Ignore Yellow Findings For Comments";

	/**
	 * Both yellow-finding filters default to false, so by default yellow findings count for votes
	 * and for comments alike.
	 */
	public static final boolean ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_DEFAULT = false;

	public static final boolean ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_DEFAULT = false;

	/** The analysis states which may trigger voting. */
	public static final EnumSet<EAnalysisState> VOTING_RELEVANT_STATES = EnumSet
			.of(EAnalysisState.LIVE_ANALYSIS, EAnalysisState.ROLLBACK_ANALYSIS);

	/** When this flag is set to <code>false</code> Melnevo does not vote. */
	@AConfigExposed(name = ENABLE_VOTING_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis =
			true, description = "Enables Melnevo voting.")
	protected boolean votingEnabled = ENABLE_VOTING_DEFAULT;

	/** When this flag is set to <code>true</code> line comments will be generated per finding. */
	@AConfigExposed(name = ENABLE_DETAILED_LINE_COMMENTS_OPTION_NAME, visibility = EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false, description = "When enabled, a Melnevo vote will carry a detailed "
			+ "comment for each " + "generated finding that is " + "annotated to the relevant line in the reviewed file.")
	protected boolean detailedLineCommentsEnabled = ENABLE_DETAILED_LINE_COMMENTS_DEFAULT;

	/** When this flag is set to <code>true</code> yellow findings are ignored when voting. */
	@AConfigExposed(name = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_OPTION_NAME, visibility = EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false, description = "When "
			+ "enabled, Melnevo will only consider red findings when voting.")
	protected boolean ignoreYellowFindingsForVotesEnabled = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_DEFAULT;

	/** When this flag is set to <code>true</code> yellow findings are ignored when commenting. */
	@AConfigExposed(name = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_OPTION_NAME,
			visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "When "
			+ "enabled, Melnevo will only consider red findings when " + "commenting.")
	protected boolean ignoreYellowFindingsForCommentsEnabled = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_DEFAULT;

	/** Constructor. */
	protected VoteSupportingGitRepositoryConnectorDescriptorBase(ERepositoryConnector type, String url,
			String description) {
		super(type, url, description);
	}

	@Override
	protected boolean branchingEnabledDefaultValue() {
		// branching support is on by default
		return true;
	}
}
