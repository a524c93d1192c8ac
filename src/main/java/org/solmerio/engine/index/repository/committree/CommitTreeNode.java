package org.solmerio.engine.index.repository.committree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.logging.ILogger;

/** Represents a commit within a {@link CommitTree}. */
public class CommitTreeNode implements Serializable, ICommitTreeNode {

	/** Marker value for an adjusted timestamp that has not been set yet. */
	private static final long NOT_SET = -1L;

	/** Serial Version UID. */
	private static final long serialVersionUID = 1L;

	/** Identifies the commit along with it's branch. */
	private final CommitTreeRevision revision;

	/** The time when the commit was actually made. */
	private final long originalTimestamp;

	/** The time for ordering this commit against its parents. */
	private long adjustedTimestamp = NOT_SET;

	/** The parent commits of this commit. */
	private final List<CommitTreeRevision> parentRevisions = new ArrayList<>();

	/** The state this commit is currently in. */
	private ECommitTreeNodeState state = ECommitTreeNodeState.UNPROCESSED;

	/** The tree this node is associated with. */
	private transient CommitTree commitTree;

	/** Injected commit that is used as a parent for this node when requested. */
	private CommitDescriptor injectedParent;

	/**
	 * Constructs a new instance with the given values.
	 */
	public CommitTreeNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions) {
		// getNonEmptyParents keeps no visited set, so an EMPTY or SKIPPED node listing itself as
		// parent would loop there forever.
		CCSMAssert.isFalse(parentRevisions.contains(revision),
				"Parents may not contain revision: " + revision + " (Parents: " + parentRevisions + ")");

		this.revision = revision;
		this.originalTimestamp = timestamp;
		// Copies the entries, so later changes to the caller's list do not alter this node's
		// parents.
		this.parentRevisions.addAll(parentRevisions);
	}

	/**
	 * Returns the {@link CommitTreeRevision} representing this commit. This may be used to associate an entry in VCS
	 * with this node.
	 */
	@Override
	public CommitTreeRevision getRevision() {
		return revision;
	}

	/** Returns the original timestamp of this node. */
	@Override
	public long getOriginalTimestamp() {
		return originalTimestamp;
	}

	/** Associates this node with the specified tree. This operation may only performed once. */
	protected void adopt(CommitTree commitTree) {
		// The tree reference is transient, so a deserialized node must be adopted again before any
		// tree-backed call.
		CCSMAssert.isTrue(this.commitTree == null, "May not adopt twice!");
		this.commitTree = commitTree;
	}

	/**
	 * Returns the parent nodes of this node. Requires all parent nodes to be loaded in the tree. Fails if this is not
	 * the case.
	 */
	public List<CommitTreeNode> getParents() throws StorageException {
		List<CommitTreeNode> parents = new ArrayList<>();
		for (CommitTreeRevision parentRevision : parentRevisions) {
			CommitTreeNode parent = accessCommitTree().resolveNode(parentRevision);
			CCSMAssert.isTrue(parent != null,
					"Cannot resolve parent commit " + parentRevision + " for commit " + toString());
			parents.add(parent);
		}

		return parents;
	}

	/**
	 * Returns the parents of this node.
	 */
	@Override
	public UnmodifiableList<CommitTreeRevision> getParentRevisions() {
		return CollectionUtils.asUnmodifiable(parentRevisions);
	}

	/** Provides easy access to the associated commit tree. */
	private CommitTree accessCommitTree() throws AssertionError {
		CCSMAssert.isNotNull(commitTree, "Operation not support on isolated nodes!");
		return commitTree;
	}

	/**
	 * Returns the state of this node. This state is valid within the tree it is a part of and should not be set for
	 * isolated nodes.
	 */
	@Override
	public ECommitTreeNodeState getState() {
		return state;
	}

	/**
	 * Returns the adjusted timestamp of this node.
	 */
	@Override
	public OptionalLong getAdjustedTimestamp() {
		// NOT_SET is -1 and the setter rejects negatives, so the marker never collides with a real
		// adjusted timestamp.
		if (adjustedTimestamp == NOT_SET) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(adjustedTimestamp);
	}

	/** Sets the adjusted timestamp. This operation may only be performed once and the value may not be negative. */
	public void setAdjustedTimestamp(long adjustedTimestamp) {
		CCSMAssert.isTrue(adjustedTimestamp >= 0, "May not set adjusted timestamp to negative value!!");
		CCSMAssert.isTrue(this.adjustedTimestamp == NOT_SET, "May not set adjusted timestamp for second time!");
		this.adjustedTimestamp = adjustedTimestamp;
		// Tells the tree this node must be written on the next persist; fails for nodes not
		// adopted by a tree.
		accessCommitTree().setDirty(this);
	}

	/**
	 * Collects all non-empty parents. Traverses recursively up the tree if all/some intermediate nodes are empty.
	 */
	public List<CommitTreeNode> getNonEmptyParents(ILogger logger) throws StorageException {
		List<CommitTreeNode> nonEmptyParents = new ArrayList<>();
		// Poll and push both work at the head, so this is a depth-first walk that keeps the
		// parents' original order.
		Deque<CommitTreeNode> nodesToProcess = new LinkedList<>(getParents());
		while (!nodesToProcess.isEmpty()) {
			CommitTreeNode current = nodesToProcess.poll();
			switch (current.getState()) {
			case EMPTY:
			case SKIPPED:
				List<CommitTreeNode> parents = current.getParents();
				// Pushed in reverse so the first parent ends up at the head and is handled first,
				// keeping the result in parent order.
				for (int i = parents.size() - 1; i >= 0; i--) {
					nodesToProcess.push(parents.get(i));
				}
				break;
			case PROCESSED:
				nonEmptyParents.add(current);
				break;
			default:
				// UNPROCESSED or SCHEDULED ancestors are not allowed here; callers may only ask
				// once every ancestor is finished.
				CCSMAssert.fail("May not receive non-empty parents, as there are non-processed parent nodes.");
				break;
			}
		}

		List<CommitTreeNode> reducedParents = eliminateTransitivelyDependentCommits(nonEmptyParents,
				revision.getBranchName());

		return recoverFromMultipleParentsFromSameBranch(logger, reducedParents);
	}

	/**
	 * Workaround for multiple parents from same branch. If the reduction of parents returned multiple parents from the
	 * same branch, this is logged and only the first parent of each branch is kept.
	 */
	private static List<CommitTreeNode> recoverFromMultipleParentsFromSameBranch(ILogger logger,
			List<CommitTreeNode> reducedParents) {
		long branchCount = reducedParents.stream().map(x -> x.getRevision().getBranchName()).distinct().count();
		// The distinct branch count is below the list size only if some branch appears more than
		// once.
		if (branchCount < reducedParents.size()) {
			logger.error("Had multiple parents from same branch, which should not happen: " + reducedParents);
			Set<String> branches = new HashSet<>();
			// HashSet.add returns false for a branch already seen, so only the first parent of
			// each branch survives.
			reducedParents = CollectionUtils.filter(reducedParents,
					parent -> branches.add(parent.getRevision().getBranchName()));
			logger.error("Continuing with reduced set: " + reducedParents);
		}
		return reducedParents;
	}

	/**
	 * We may be confronted with a couple of cases when a commit has multiple schedulable parents.
	 *
	 * <pre>
	 * - All parents are independent. Here we keep all of them.
	 * - All parents are dependent. Here we eliminate all parents but the youngest one.
	 * - Parents are independent of one another but may somewhere in their tree. Here we eliminate all parents for
	 * 	 which another more recent parent exists within their tree.
	 * </pre>
	 */
	private static List<CommitTreeNode> eliminateTransitivelyDependentCommits(List<CommitTreeNode> nodes,
			String preserveBranchName) throws StorageException {

		// Returned early because min() on an empty stream would have no value to read.
		if (nodes.isEmpty()) {
			return nodes;
		}

		// Throws if any node lacks an adjusted timestamp, so all nodes must have one by now.
		long minAdjustedTimestamp = nodes.stream().mapToLong(node -> node.getAdjustedTimestamp().getAsLong()).min()
				.getAsLong();

		// Traverse tree & eliminate nodes while doing so
		Set<CommitTreeRevision> seenRevisions = new HashSet<>();
		Deque<CommitTreeNode> toBeProcessed = new LinkedList<>(nodes);
		while (!toBeProcessed.isEmpty()) {
			CommitTreeNode node = toBeProcessed.poll();
			for (CommitTreeNode parent : node.getParents()) {
				// Ancestors older than the oldest candidate cannot be a candidate, so the walk
				// stops there. Example: candidates at 100 and 200; if 200's ancestry reaches 100,
				// that node is marked seen.
				if (parent.getAdjustedTimestamp().getAsLong() >= minAdjustedTimestamp
						&& seenRevisions.add(parent.getRevision())) {
					toBeProcessed.add(parent);
				}
			}
		}
		// add returns false for a candidate reached as another candidate's ancestor, and for a
		// repeated candidate, so both are dropped.
		List<CommitTreeNode> result = CollectionUtils.filter(nodes, node -> seenRevisions.add(node.getRevision()));

		// The commit's own branch keeps a parent even if that parent was dropped as an ancestor of
		// another.
		ensureCommitFromBranchIsPreserved(nodes, preserveBranchName, result);
		return result;
	}

	/**
	 * Makes sure, that there is one parent at least from the given branch. If the result contains no commit from the
	 * to be preserved branch, the one with the latest original timestamp from the given nodes is added to the front of
	 * the result. If there is no such node, the result stays unchanged.
	 */
	private static void ensureCommitFromBranchIsPreserved(List<CommitTreeNode> nodes, String preserveBranchName,
			List<CommitTreeNode> result) {
		if (streamOfNodesWithBranchName(preserveBranchName, result).findAny().isPresent()) {
			return;
		}
		Optional<CommitTreeNode> additionalParent = streamOfNodesWithBranchName(preserveBranchName, nodes)
				.max(Comparator.comparingLong(CommitTreeNode::getOriginalTimestamp));
		if (additionalParent.isPresent()) {
			// Inserted at index 0, so it comes before the parents from other branches.
			result.add(0, additionalParent.get());
		}
	}

	/**
	 * Returns a stream over all the nodes that have the given branch name.
	 */
	private static Stream<CommitTreeNode> streamOfNodesWithBranchName(String branchName, List<CommitTreeNode> result) {
		return result.stream().filter(node -> node.getRevision().getBranchName().equals(branchName));
	}

	/** Generates the {@link CommitDescriptor} for this node based on its adjusted timestamp. */
	public CommitDescriptor getAdjustedCommitDescriptor() {
		// Before setAdjustedTimestamp is called, this carries the marker value -1 as timestamp.
		return new CommitDescriptor(revision.getBranchName(), adjustedTimestamp);
	}

	/** Returns whether the node has any parents. */
	public boolean hasParents() {
		return !parentRevisions.isEmpty();
	}

	/** Sets the state of this node within the tree. */
	public void setState(ECommitTreeNodeState state) {
		// The tree receives the old and the new state before the field changes; fails for nodes
		// not adopted by a tree.
		accessCommitTree().updateState(this, this.state, state);
		this.state = state;
	}

	/**
	 * Returns if node can be scheduled. This is the case if the filter accepts it and all parents were already
	 * processed.
	 */
	public boolean isSchedulable(Predicate<CommitTreeNode> isSchedulableFilter) throws StorageException {
		// Checked before the filter, so a missing timestamp fails even for nodes the filter would
		// reject.
		if (!getAdjustedTimestamp().isPresent()) {
			// This really is bad and should never happen.
			throw new AssertionError("Expecting adjusted timestamp to be present at this point: " + toString());
		}

		if (!isSchedulableFilter.test(this)) {
			return false;
		}

		// Calls getParents, so all parent nodes must be loaded in the tree or this fails.
		for (CommitTreeNode parent : getParents()) {
			if (!parent.isProcessed()) {
				return false;
			}
		}

		return true;
	}

	/** Returns if the node has been processed. */
	private boolean isProcessed() {
		// EMPTY and SKIPPED count as done, just as getNonEmptyParents walks through them to their
		// parents.
		return state == ECommitTreeNodeState.PROCESSED || state == ECommitTreeNodeState.EMPTY
				|| state == ECommitTreeNodeState.SKIPPED;
	}

	/**
	 * Returns the injected commit that should be considered as a parent of this node. Returns null if no injection
	 * took place.
	 */
	public CommitDescriptor getInjectedParent() {
		return injectedParent;
	}

	/**
	 * Injects the given {@link CommitDescriptor} as a parent during processing.
	 */
	void setInjectedParent(CommitDescriptor injectedParent) {
		this.injectedParent = injectedParent;
	}

	@Override
	public String toString() {
		return "CommitTreeNode [revision=" + revision + ", originalTimestamp=" + originalTimestamp
				+ ", adjustedTimestamp=" + adjustedTimestamp + ", parentRevisions=" + parentRevisions + ", state="
				+ state + "]";
	}
}
