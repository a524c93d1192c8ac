package com.melnevo.index.repository.git;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A node in the commit graph used for the Git history: the graph structure (parents, successors, branch name) of a
 * commit whose data subclasses provide.
 */
public abstract class CommitGraphNode implements Comparable<CommitGraphNode> {

	/** The name (hash) of the commit. */
	private final String name;

	/**
	 * Name of the branch mapped to this node (commit). <code>null</code> if
	 * none is known.
	 */
	protected String branchName;

	/**
	 * List of parent nodes. Only parents that are part of the graph are
	 * contained, so this does not necessarily contain the first parent. Not
	 * serialized, as parents and successors refer to each other.
	 */
	protected final transient List<CommitGraphNode> parents = new ArrayList<>();

	/** Child nodes (not serialized). */
	protected final transient List<CommitGraphNode> successors = new ArrayList<>();

	/** Constructor. */
	protected CommitGraphNode(String name) {
		this.name = name;
	}

	/** Returns the underlying commit. */
	public abstract RevCommit getCommit();

	/** Returns the id of the underlying commit. */
	public abstract AnyObjectId getCommitId();

	/** Returns the time stamp of this commit. */
	public abstract long getCommitTimestamp();

	/** Returns the message of this commit. */
	public abstract String getCommitMessage();

	/** Resolves all references from parents and children. */
	public abstract void resolve(Map<String, CommitGraphNode> nodesByName, Map<String, String> branchNamesByCommitName);

	/** Returns the name (hash) of this commit. */
	public String getName() {
		return name;
	}

	/** Returns the branch name mapped to this commit (or <code>null</code>). */
	public String getBranchName() {
		return branchName;
	}

	/**
	 * Returns true if a non-empty branch name is set for this node, false
	 * otherwise.
	 */
	public boolean hasBranchNameSet() {
		return !StringUtils.isEmpty(branchName);
	}

	/** Sets the branch name mapped to this commit (or <code>null</code>). */
	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	/** Returns whether this node stands for no commit of the repository. Only the branch name of such nodes counts. */
	public boolean isVirtual() {
		return false;
	}

	/** Returns whether the commit has more than one parent in the graph. */
	public boolean isMerge() {
		return parents.size() > 1;
	}

	/**
	 * Nodes are compared by hash. The {@link #topSort(Collection, ILogger)} method
	 * re-enforces the partial ordering.
	 */
	@Override
	public int compareTo(CommitGraphNode other) {
		return getName().compareTo(other.getName());
	}

	/**
	 * Returns the first parent node. Note that this could be null if no parent
	 * is part of the graph!
	 */
	public CommitGraphNode getFirstParent() {
		// Parents keep the commit's parent order, so this is the first parent that lies in the
		// graph.
		return parents.stream().findFirst().orElse(null);
	}

	/** Returns all parents. */
	public UnmodifiableList<CommitGraphNode> getParents() {
		return CollectionUtils.asUnmodifiable(parents);
	}

	/** Returns all successors. */
	public List<CommitGraphNode> getSuccessors() {
		return CollectionUtils.asUnmodifiable(successors);
	}

	/** Returns <code>true</code> if this node has no parent nodes. */
	public boolean isRoot() {
		return parents.isEmpty();
	}

	/** Returns <code>true</code> if this node has no successor nodes. */
	public boolean isHead() {
		return successors.isEmpty();
	}

	/** Removes this node from the graph. */
	public void remove() {
		for (CommitGraphNode parent : parents) {
			parent.successors.remove(this);
		}
		parents.clear();

		for (CommitGraphNode successor : successors) {
			successor.parents.remove(this);
		}
		successors.clear();
	}

	/** Replaces the parent by the given node, at the same position. */
	public void replaceParent(CommitGraphNode parent, CommitGraphNode replacement) {
		replaceParent(parent, Collections.singletonList(replacement));
	}

	/** Replaces the parent by the given nodes (those that are no parents yet), at its position. */
	public void replaceParent(CommitGraphNode parent, List<CommitGraphNode> replacements) {
		replace(parents, parent, replacements);
	}

	/** Replaces the successor by the given node, at the same position. */
	public void replaceSuccessor(CommitGraphNode successor, CommitGraphNode replacement) {
		replaceSuccessor(successor, Collections.singletonList(replacement));
	}

	/** Replaces the successor by the given nodes (those that are no successors yet), at its position. */
	public void replaceSuccessor(CommitGraphNode successor, List<CommitGraphNode> replacements) {
		replace(successors, successor, replacements);
	}

	/** Replaces the node in the list by the given nodes that the list does not hold yet. */
	private static void replace(List<CommitGraphNode> nodes, CommitGraphNode node,
			List<CommitGraphNode> replacements) {
		int index = nodes.indexOf(node);
		if (index < 0) {
			return;
		}
		nodes.remove(index);
		for (CommitGraphNode replacement : replacements) {
			if (!nodes.contains(replacement)) {
				nodes.add(index++, replacement);
			}
		}
	}

	/** Removes the successor (the edge only; the successor keeps this node as parent). */
	public void removeSuccessor(CommitGraphNode successor) {
		successors.remove(successor);
	}

	/**
	 * Performs a top sort on the nodes. If this is not possible, i.e. if the
	 * graph contains cycles, an error is logged and only the sorted nodes are returned.
	 */
	public static List<CommitGraphNode> topSort(Collection<CommitGraphNode> allNodes, ILogger logger) {
		List<CommitGraphNode> result = new ArrayList<>();

		// we set up a map of how many parents that are unprocessed remain for
		// each node
		Map<CommitGraphNode, Integer> parentCounts = new IdentityHashMap<>();

		// Counts are keyed by node identity, so allNodes must hold the same objects that the
		// parent and successor lists point to.
		Queue<CommitGraphNode> toBeProcessed = new LinkedList<>();
		for (CommitGraphNode node : allNodes) {
			int parentCount = node.parents.size();
			parentCounts.put(node, parentCount);
			if (parentCount == 0) {
				// Roots are queued in the iteration order of allNodes, and the FIFO queue emits
				// ready nodes in the order they became ready.
				toBeProcessed.add(node);
			}
		}

		// in each iteration we process a node that has no more unprocessed
		// parents. for each of its successors, the parent count is decreased
		// (as this parent has now been processed), which may lead a successor
		// node to have no more unprocessed parents. since we iterate over each
		// node and each edge only once, the run time is in O(N + E).
		while (!toBeProcessed.isEmpty()) {
			CommitGraphNode next = toBeProcessed.poll();
			result.add(next);

			for (CommitGraphNode successor : next.successors) {
				// decrement parent count of successor and add to toBeProcessed
				// if necessary
				int parentCount = parentCounts.get(successor) - 1;
				parentCounts.put(successor, parentCount);
				if (parentCount == 0) {
					toBeProcessed.add(successor);
				}
			}
		}

		// if we successfully top-sorted, all nodes should be in the result
		if (result.size() != allNodes.size()) {
			logger.error("Not all nodes could be top-sorted, which means that the input graph contained cycles!");
		}

		return result;
	}
}
