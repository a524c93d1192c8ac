package org.solmerio.engine.index.repository.committree;

import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/** Defines the coarse features required by a change retriever when working with a commit tree. */
public interface IChangeRetrieverCommitTree extends ICommitTree {

	/** Returns the default branch name of the associated repository. */
	String getDefaultBranchName();

	/** Sets the name of the default branch within the associated repository. */
	void setDefaultBranchName(String defaultBranchName);

	/** Persists all dirty nodes in the commit tree. */
	void persist() throws StorageException;

	/** Returns the {@link CommitTreeNode} in the commit tree associated with the given commit descriptor. */
	CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commitDescriptor, ILogger logger)
			throws StorageException, RepositoryNeedsRollbackException;

	/** Returns next schedulable node in the tree. Must not modify state of node. Returns null if non available. */
	CommitTreeNode getNextSchedulableNode(Predicate<CommitTreeNode> schedulableFilter) throws StorageException;

	/** Returns whether the tree has any nodes with state {@link ECommitTreeNodeState#SCHEDULED}. */
	boolean hasScheduledNodes();

	/** Returns all unprocessed nodes currently loaded into the tree (i.e. not all). */
	List<CommitTreeNode> getLoadedUnprocessedNodes();

	/** Returns whether the tree has any nodes that can be scheduled under the given filter. */
	boolean hasSchedulableNodes(Predicate<CommitTreeNode> schedulableFilter) throws StorageException;

	/** Returns the commits that can be scheduled under the given filter and updates the tree accordingly. */
	List<CommitDescriptor> getAndUpdateSchedulableCommits(Predicate<CommitTreeNode> schedulableFilter)
			throws StorageException;
}
