package org.solmerio.engine.index.repository;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;

import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Utility methods usable by components that work on the commit tree index.
 */
public class RepositoryChangeRetrieverUtils {

	/** Adjusts the timestamps of the given commit tree nodes. */
	public static void adjustTimestamps(List<CommitTreeNode> nodes, TimestampCorrectionIndex timestampCorrectionIndex,
			String connectionIdentifier) throws StorageException {
		for (CommitTreeNode node : nodes) {
			ensureTimestampAdjusted(node, timestampCorrectionIndex, connectionIdentifier);
		}
	}

	/**
	 * Ensures that timestamp adjustment for the given node has been computed.
	 * Calculates the adjustment iteratively, so stack overflows can be avoided.
	 */
	private static void ensureTimestampAdjusted(CommitTreeNode node, TimestampCorrectionIndex timestampCorrectionIndex,
			String connectionIdentifier) throws StorageException {
		// Already adjusted nodes need no walk at all.
		if (node.getAdjustedTimestamp().isPresent()) {
			return;
		}

		// Depth-first over parents with an explicit stack, so long histories cannot overflow the
		// call stack. A node is adjusted only after all its parents are.
		Stack<CommitTreeNode> nodesToAdjust = new Stack<>();
		nodesToAdjust.push(node);

		// Identity set of the nodes currently on the stack. Meeting one of them again means the
		// parent relation has a cycle.
		Set<CommitTreeNode> nodesInStack = new IdentityHashSet<>();
		nodesInStack.add(node);

		while (!nodesToAdjust.isEmpty()) {
			CommitTreeNode current = nodesToAdjust.peek();

			Optional<CommitTreeNode> unadjustedParent = current.getParents().stream()
					.filter(parent -> !parent.getAdjustedTimestamp().isPresent()).findAny();

			if (unadjustedParent.isPresent()) {
				nodesToAdjust.push(unadjustedParent.get());
				// The parent is pushed before the check, so the reported path already contains the
				// repeated node.
				if (!nodesInStack.add(unadjustedParent.get())) {
					throwLoopDetected(nodesToAdjust, current);
				}
			} else {
				// All parents are adjusted at this point, so parents always finish before their
				// children.
				nodesInStack.remove(current);
				nodesToAdjust.pop();
				calculateAdjustedTimestamp(current, timestampCorrectionIndex, connectionIdentifier);
			}
		}
	}

	/** Throws an exception describing the loop that has been detected. */
	private static void throwLoopDetected(Stack<CommitTreeNode> nodesToAdjust, CommitTreeNode current)
			throws AssertionError {
		throw new AssertionError("Loop detected in commit tree along the following path: "
				+ CollectionUtils.map(nodesToAdjust, CommitTreeNode::getRevision) + " with parents for "
				+ current.getRevision() + ": " + current.getParentRevisions());
	}

	/**
	 * Calculates a timestamp for the commit, based on the commit timestamp, its
	 * parents and the timestamp-corrections index.
	 */
	private static void calculateAdjustedTimestamp(CommitTreeNode node,
			TimestampCorrectionIndex timestampCorrectionIndex, String connectionIdentifier) throws StorageException {
		// An existing adjustment is never overwritten.
		if (node.getAdjustedTimestamp().isPresent()) {
			return;
		}

		long adjustedTimestamp = node.getOriginalTimestamp();

		// Pick the biggest timestamp of the parents and increase by one
		long maxParentTimestamp = node.getParents().stream()
				.mapToLong(parent -> parent.getAdjustedTimestamp().getAsLong()).max().orElse(0);
		// Keeps children strictly after parents. Example: original 100, parents adjusted to 150
		// and 120, giving max(100, 151) = 151. With no parents the maximum is 0, so an original of
		// 0 or more is kept.
		adjustedTimestamp = Math.max(adjustedTimestamp, maxParentTimestamp + 1);

		// The stored value is whatever obtainUniqueTimestamp returns for this branch and
		// connection, which may differ from the computed one.
		node.setAdjustedTimestamp(timestampCorrectionIndex.obtainUniqueTimestamp(adjustedTimestamp,
				node.getRevision().getBranchName(), connectionIdentifier));
	}

	/**
	 * Extract the result commit from the tree and stores the current tree. The
	 * scheduling hints are mapped from revision to commit descriptor.
	 */
	public static <X extends Exception> RichCommitDescriptor extractResultCommitAndPersist(CommitTreeNode commitTreeNode,
			IChangeRetrieverCommitTree commitTree, TimestampCorrectionIndex timestampCorrectionIndex, String connectionIdentifier,
			CollectionUtils.ConsumerWithException<ICommitTree, X> expandCommitTree, Predicate<CommitTreeNode> isSchedulableFilter,
			ILogger logger) throws StorageException, X {

		// Given the current resolved commit we check whether we reached the
		// end of the commit tree or whether we may proceed with the same branch
		// and load additional commits if needed (unless the commit tree is
		// already exhausted).
		if (isLastNodeOnBranch(commitTreeNode, commitTree) || isTreeExhausted(commitTree, isSchedulableFilter)) {
			// Newly loaded nodes get adjusted timestamps here, before the scheduling hints are
			// collected below. This matches the other expansion path in extractNextCommitTreeNode.
			logger.debug("Performing commit tree expansion during extractResultCommitAndPersist");
			expandCommitTree.accept(commitTree);

			adjustTimestamps(commitTree.getLoadedUnprocessedNodes(), timestampCorrectionIndex, connectionIdentifier);
		}

		List<CommitDescriptor> schedulingHints = commitTree
				.getAndUpdateSchedulableCommits(isSchedulableFilter);

		// Note: non empty parents of empty commits are already contained as
		// injected parent
		List<CommitDescriptor> parentCommits = CollectionUtils
				.map(commitTreeNode.getNonEmptyParents(logger), CommitTreeNode::getAdjustedCommitDescriptor);
		// A null injected parent means there is none. Otherwise it is appended after the non-empty
		// parents.
		if (commitTreeNode.getInjectedParent() != null) {
			parentCommits.add(commitTreeNode.getInjectedParent());
		}
		
		// Persisted before the descriptor is built and validated, so a failed validation still
		// leaves the tree state saved.
		commitTree.persist();

		RichCommitDescriptor resultCommit = new RichCommitDescriptor(commitTreeNode.getAdjustedCommitDescriptor(),
				parentCommits, schedulingHints);
		// Fails via CCSMAssert if any parent descriptor equals the commit itself.
		validateCommit(resultCommit);
		logger.debug("Resulting commit is " + resultCommit + " with hints " + resultCommit.getSchedulingHints());
		return resultCommit;
	}

	/**
	 * Return whether the commit tree has already finished. We can only check for
	 * the local tree instance, as we only call this after the instance has been
	 * expanded.
	 */
	private static boolean isTreeExhausted(IChangeRetrieverCommitTree commitTree,
			Predicate<CommitTreeNode> isSchedulableFilter) throws StorageException {
		// Exhausted only when nothing is schedulable and nothing is already scheduled.
		return !commitTree.hasSchedulableNodes(isSchedulableFilter) && !commitTree.hasScheduledNodes();
	}

	/** Checks if the given commit tree node is the last node on the branch */
	private static boolean isLastNodeOnBranch(CommitTreeNode commitTreeNode, IChangeRetrieverCommitTree commitTree) {
		CommitTreeRevision revision = commitTreeNode.getRevision();
		String latestRevision = commitTree.getLatestContainedRevisionByBranch().get(revision.getBranchName());
		// No revision known for this branch counts as not being the last node, so no expansion is
		// triggered on this ground.
		if (latestRevision == null) {
			return false;
		}

		return latestRevision.equals(revision.getRevision());
	}

	/** Checks the commit and throws an assertion exception when its invalid. */
	private static void validateCommit(RichCommitDescriptor commit) {
		for (CommitDescriptor parent : commit.getParentCommits()) {
			CCSMAssert.isFalse(parent.equals(commit), "Commit may not be its own parent!");
		}
	}

	/**
	 * Resets the commit tree in case of a failure. While it would be possible
	 * to set the parent nodes empty again too, they should be filled by the
	 * parents. There is no immediate way to inform the parents about potentially
	 * problematic commits and thus they will also refetch the changes, which is
	 * the safest way (e.g. if the commit failed in some weird way).
	 */
	public static void resetCommitTree(CommitDescriptor originalInputCommit, CommitTreeIndex commitTreeIndex,
			ILogger logger) throws StorageException {
		// Without an input commit there is no scheduled node to revert, and the tree is not even
		// loaded.
		if (originalInputCommit == null) {
			return;
		}

		CommitTree commitTree = commitTreeIndex.loadTree();
		if (commitTree.hasScheduledAdjustedCommit(originalInputCommit)) {
			try {
				// Find scheduled node
				CommitTreeNode scheduledNode = commitTree
						.findScheduledNodeByAdjustedCommitDescriptor(originalInputCommit, logger);
				if (scheduledNode != null) {
					// Only this node goes back to UNPROCESSED. Its parents keep their state.
					scheduledNode.setState(ECommitTreeNodeState.UNPROCESSED);
				}
			} catch (RepositoryNeedsRollbackException e) {
				// We anyway failed already with some other error, so we do
				// not care anymore
				logger.error("Error during resetting commit tree to " + originalInputCommit + ": " + e.getMessage(), e);
			}
		}
		// Persisted even when no scheduled node matched.
		commitTree.persist();
	}

	/**
	 * Returns the next {@link CommitTreeNode} to process. Loads commits from the
	 * repository, if necessary, so that a commit can be returned.
	 */
	public static <X extends Exception> CommitTreeNode extractNextCommitTreeNode(
			IChangeRetrieverCommitTree commitTree,
			CommitDescriptor inputCommit, CollectionUtils.ConsumerWithException<ICommitTree, X> expandCommitTree,
			TimestampCorrectionIndex timestampCorrectionIndex, String connectionIdentifier,
			Predicate<CommitTreeNode> isSchedulableFilter, ILogger logger)
			throws X, StorageException, RepositoryNeedsRollbackException {
		CommitTreeNode commitTreeNode = null;
		// A scheduled node for the input commit takes precedence over any other schedulable node.
		if (inputCommit != null) {
			// Check if we have a scheduled commit. If so, we use this one. We
			// check this first, since we want to continue a commit containing
			// scheduling hints if possible, instead of a branch continuation.
			commitTreeNode = commitTree.findScheduledNodeByAdjustedCommitDescriptor(inputCommit, logger);
		}

		if (commitTreeNode == null) {
			logger.debug("No scheduled node found, searching for schedulable node");

			commitTreeNode = commitTree.getNextSchedulableNode(isSchedulableFilter);
			if (commitTreeNode == null) {
				logger.debug("No schedulable node found, expanding commit tree");

				// No commit is scheduled, we need to trigger expansion to
				// populate the commit tree
				expandCommitTree.accept(commitTree);

				// Timestamps are adjusted between expansion and the second lookup. If that lookup
				// is still empty, null is returned to the caller.
				adjustTimestamps(commitTree.getLoadedUnprocessedNodes(), timestampCorrectionIndex, connectionIdentifier);
				commitTreeNode = commitTree.getNextSchedulableNode(isSchedulableFilter);
			}
		}
		logger.debug("Selected commit tree node: " + commitTreeNode);
		return commitTreeNode;
	}
}
