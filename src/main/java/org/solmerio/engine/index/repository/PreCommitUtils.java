package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Utility class to detect and create precommit branches.
 */
public class PreCommitUtils {

	/** Name prefix for precommit branches. */
	private static final String PRECOMMIT_BRANCH_PREFIX = "__precommit__";

	/** Returns <code>true</code> if the given branch is a precommit branch. */
	public static boolean isPrecommitBranch(String branch) {
		// A null branch name throws a NullPointerException here.
		return branch.startsWith(PRECOMMIT_BRANCH_PREFIX);
	}

	/** Returns <code>true</code> if the given commit is on a precommit branch */
	public static boolean isPrecommitCommit(CommitDescriptor commit) {
		return isPrecommitBranch(commit.getBranchName());
	}

	/** Creates a precommit branch name from the given user name */
	public static String createPrecommitBranchName(String username) {
		// Any name built here is recognised by isPrecommitBranch, even for an empty user name.
		return PRECOMMIT_BRANCH_PREFIX + username;
	}

	/**
	 * Check if a triggerName denotes the precommit upload change retriever.
	 */
	public static boolean isPrecommitChangeRetriever(String triggerName) {
		// Exact, case-sensitive match. A null trigger name gives false.
		return "PreCommitUploadChangeRetriever".equals(triggerName);
	}
}
