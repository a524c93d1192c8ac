package org.solmerio.engine.index.repository.committree;

import java.util.List;
import java.util.OptionalLong;

/** A node of the commit tree: a revision with its parents and the state of its analysis. */
public interface ICommitTreeNode {

	/** Returns the revision. */
	CommitTreeRevision getRevision();

	/** Returns the timestamp of the commit as given by the repository. */
	long getOriginalTimestamp();

	/** Returns the revisions of the parents. */
	List<CommitTreeRevision> getParentRevisions();

	/** Returns the timestamp used for the analysis, if it was assigned yet. */
	OptionalLong getAdjustedTimestamp();

	/** Returns the state. */
	ECommitTreeNodeState getState();
}
