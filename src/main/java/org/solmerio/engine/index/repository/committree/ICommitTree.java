package org.solmerio.engine.index.repository.committree;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** The tree (graph) of the commits of a repository across its branches. */
public interface ICommitTree {

	/** Returns whether a node for the given revision exists. */
	boolean nodeExists(CommitTreeRevision revision) throws StorageException;

	/** Returns all nodes. */
	List<? extends ICommitTreeNode> getAllNodes() throws StorageException;

	/**
	 * Adds a node. If it does not have the latest node of its branch as parent, the error handler
	 * is told. The injected parent may be <code>null</code>.
	 */
	void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> errorHandler, CommitDescriptor injectedParent);

	/** Adds a node; a missing link to the latest node of its branch is logged as warning. */
	default void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> errorHandler) {
		addNode(revision, timestamp, parentRevisions, errorHandler, null);
	}

	/** Adds a node; a missing link to the latest node of its branch is logged as warning. */
	default void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions) {
		addNode(revision, timestamp, parentRevisions, Logger.getLogger(ICommitTree.class)::warn, null);
	}

	/** Returns the latest revision added to the tree, by branch name. */
	Map<String, String> getLatestContainedRevisionByBranch();

	/** Returns the node of the given branch with the given adjusted timestamp (or <code>null</code>). */
	ICommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long timestamp) throws StorageException;

	/** Returns the node of the given revision (or <code>null</code>). */
	ICommitTreeNode getNodeByRevision(CommitTreeRevision revision) throws StorageException;

	/** Returns the number of unprocessed nodes by branch name. */
	Map<String, Integer> getUnprocessedRevisionsByBranch();

	/** Returns the latest revision of the branch with an adjusted timestamp not after the given one. */
	Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) throws StorageException;
}
