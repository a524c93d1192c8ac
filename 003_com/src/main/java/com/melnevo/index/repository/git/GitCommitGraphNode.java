package com.melnevo.index.repository.git;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.revwalk.RevCommit;

/** A node in the commit graph used for the Git history. */
public class GitCommitGraphNode implements Comparable<GitCommitGraphNode> {

	/** Underlying commit. */
	private final RevCommit commit;

	/**
	 * Name of the branch mapped to this node (commit). <code>null</code> if
	 * none is known.
	 */
	private String branchName;

	/**
	 * List of parent nodes. Only parents that are part of the graph are
	 * contained, so this does not necessarily contain the first parent.
	 */
	private List<GitCommitGraphNode> parents = new ArrayList<>();

	/** Child nodes. */
	private List<GitCommitGraphNode> successors = new ArrayList<>();

	/** Constructor. */
	public GitCommitGraphNode(RevCommit commit) {
		this.commit = commit;

	}

	/** Returns the name (hash) of this commit. */
	public String getName() {
		return commit.getName();
	}

	/** Returns the time stamp of this commit. */
	public long getCommitTimestamp() {
		// Committer time, not author time, in milliseconds since the epoch.
		return commit.getCommitterIdent().getWhen().getTime();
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

	/** Resolves all references from parents and children. */
	public void resolve(Map<String, GitCommitGraphNode> nodesByName,
			Map<String, String> branchNamesByCommitName) {
		// Overwrites any earlier name, with null when the commit has no entry.
		branchName = branchNamesByCommitName.get(getName());
		if (commit.getParents() == null) {
			// no parent information available for this commit, skip it
			return;
		}
		for (RevCommit parent : commit.getParents()) {
			// Parents absent from nodesByName are dropped, so a node whose parents all lie outside
			// the graph becomes a root.
			GitCommitGraphNode parentNode = nodesByName.get(parent.getName());
			if (parentNode != null) {
				parents.add(parentNode);
				// Edges are recorded on both sides so that remove() and topSort can walk either
				// direction. Each call appends, so a node is resolved only once.
				parentNode.successors.add(this);
			}
		}
	}

	/**
	 * Nodes are compared by hash. The {@link #topSort(Collection)} method
	 * re-enforces the partial ordering.
	 */
	@Override
	public int compareTo(GitCommitGraphNode other) {
		return getName().compareTo(other.getName());
	}

	/**
	 * Returns the first parent node. Note that this could be null if no parent
	 * is part of the graph!
	 */
	public GitCommitGraphNode getFirstParent() {
		// Parents keep the commit's parent order, so this is the first parent that lies in the
		// graph.
		return parents.stream().findFirst().orElse(null);
	}

	/** Returns all parents. */
	public UnmodifiableList<GitCommitGraphNode> getParents() {
		return CollectionUtils.asUnmodifiable(parents);
	}

	/** Returns all successors. */
	public List<GitCommitGraphNode> getSuccessors() {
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
		for (GitCommitGraphNode parent : parents) {
			parent.successors.remove(this);
		}
		parents.clear();

		for (GitCommitGraphNode successor : successors) {
			successor.parents.remove(this);
		}
		successors.clear();
	}

	/**
	 * Performs a top sort on the nodes. If this is not possible, i.e. if the
	 * graph contains cycles, an exception is thrown.
	 */
	public static List<GitCommitGraphNode> topSort(
			Collection<GitCommitGraphNode> allNodes) {
		List<GitCommitGraphNode> result = new ArrayList<>();

		// we set up a map of how many parents that are unprocessed remain for
		// each node
		Map<GitCommitGraphNode, Integer> parentCounts = new IdentityHashMap<>();

		// Counts are keyed by node identity, so allNodes must hold the same objects that the
		// parent and successor lists point to.
		Queue<GitCommitGraphNode> toBeProcessed = new LinkedList<>();
		for (GitCommitGraphNode node : allNodes) {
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
			GitCommitGraphNode next = toBeProcessed.poll();
			result.add(next);

			for (GitCommitGraphNode successor : next.successors) {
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
			CCSMAssert.isTrue(false,
					"Not all nodes could be top-sorted, which means that the input graph contained cycles!");
		}

		return result;
	}

	@Override
	public String toString() {
		return "GitCommitGraphNode [commit=" + commit + ", branchName="
				+ branchName + "]";
	}
}
