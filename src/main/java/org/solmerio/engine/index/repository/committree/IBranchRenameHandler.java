package org.solmerio.engine.index.repository.committree;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Renames the branches of a repository to the names used in the analysis (and back). Methods
 * taking objects return <code>null</code> for <code>null</code>.
 */
public interface IBranchRenameHandler {

	/** Returns the name used in the analysis for the given branch name. */
	String renameBranch(String branchName);

	/** Returns the repository's branch name for the given name used in the analysis. */
	String unrenameBranch(String branchName);

	/** Returns the mapping from repository branch names to analysis branch names, sorted. */
	PairList<String, String> getSortedMapping();

	/** Renames the branch of the given commit. */
	default CommitDescriptor renameBranch(CommitDescriptor commit) {
		if (commit == null) {
			return null;
		}
		return new CommitDescriptor(renameBranch(commit.getBranchName()), commit.getTimestamp());
	}

	/** Renames the branch of the given revision. */
	default CommitTreeRevision renameBranch(CommitTreeRevision revision) {
		if (revision == null) {
			return null;
		}
		return new CommitTreeRevision(revision.getRevision(), renameBranch(revision.getBranchName()));
	}

	/** Unrenames the branch of the given revision. */
	default CommitTreeRevision unrenameBranch(CommitTreeRevision revision) {
		if (revision == null) {
			return null;
		}
		return new CommitTreeRevision(revision.getRevision(), unrenameBranch(revision.getBranchName()));
	}

	/** Renames the branches of the given revisions. */
	default List<CommitTreeRevision> renameBranch(List<CommitTreeRevision> revisions) {
		List<CommitTreeRevision> result = new ArrayList<>();
		for (CommitTreeRevision revision : revisions) {
			result.add(renameBranch(revision));
		}
		return result;
	}

	/** Unrenames the branches of the given revisions. */
	default List<CommitTreeRevision> unrenameBranch(List<CommitTreeRevision> revisions) {
		List<CommitTreeRevision> result = new ArrayList<>();
		for (CommitTreeRevision revision : revisions) {
			result.add(unrenameBranch(revision));
		}
		return result;
	}
}
