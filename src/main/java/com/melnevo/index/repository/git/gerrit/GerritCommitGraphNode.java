package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.Map;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A node that stands in the commit graph for a Git commit of a Gerrit review, whose edges the Gerrit connection
 * changes: review branches are linearized and mainline commits become virtual merges of a review branch. The commit
 * data is that of the replaced node. As its parents differ from the commit's, the node is virtual.
 */
public class GerritCommitGraphNode extends CommitGraphNode {

	/** The replaced node. */
	private final CommitGraphNode node;

	/** Constructor. */
	private GerritCommitGraphNode(CommitGraphNode node) {
		super(node.getName());
		this.node = node;
		this.branchName = node.getBranchName();
	}

	/**
	 * Creates a node for the given one with its parents and successors, each in its current version in the given
	 * nodes by name.
	 */
	public static GerritCommitGraphNode fromNode(CommitGraphNode node, Map<String, CommitGraphNode> nodesByName) {
		GerritCommitGraphNode gerritNode = new GerritCommitGraphNode(node);
		for (CommitGraphNode parent : node.getParents()) {
			gerritNode.parents.add(nodesByName.getOrDefault(parent.getName(), parent));
		}
		for (CommitGraphNode successor : node.getSuccessors()) {
			gerritNode.successors.add(nodesByName.getOrDefault(successor.getName(), successor));
		}
		return gerritNode;
	}

	/** Replaces the given node by this one as successor of the parents. */
	public void replaceSuccessorInParents(CommitGraphNode replacedNode) {
		for (CommitGraphNode parent : parents) {
			parent.replaceSuccessor(replacedNode, this);
		}
	}

	/** Replaces the given node by this one as parent of the successors. */
	public void replaceParentInSuccessors(CommitGraphNode replacedNode) {
		for (CommitGraphNode successor : successors) {
			successor.replaceParent(replacedNode, this);
		}
	}

	/** Makes the given node the only parent. */
	public void setNewParent(GerritCommitGraphNode parent) {
		parents.clear();
		parents.add(parent);
	}

	/** Adds a parent. */
	public void addNewParent(GerritCommitGraphNode parent) {
		parents.add(parent);
	}

	/** Adds a successor. */
	public void addNewSuccessor(GerritCommitGraphNode successor) {
		successors.add(successor);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isVirtual() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public RevCommit getCommit() {
		return node.getCommit();
	}

	/** {@inheritDoc} */
	@Override
	public AnyObjectId getCommitId() {
		return node.getCommitId();
	}

	/** {@inheritDoc} */
	@Override
	public long getCommitTimestamp() {
		return node.getCommitTimestamp();
	}

	/** {@inheritDoc} */
	@Override
	public String getCommitMessage() {
		return node.getCommitMessage();
	}

	/** The links are taken over from the replaced node, which is resolved already. */
	@Override
	public void resolve(Map<String, CommitGraphNode> nodesByName, Map<String, String> branchNamesByCommitName) {
		// nothing to resolve
	}
}
