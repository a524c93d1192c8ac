package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

public class TestCommitGraphNode extends CommitGraphNode {

	private final String commitMessage;
	private final long commitTimestamp;
	/**
	 * Holds parent names in the same order as parents, one entry per addParent call, duplicates
	 * included.
	 */
	private List<String> parentIds = new ArrayList<>();

	public TestCommitGraphNode(String name, String commitMessage, long commitTimestamp) {
		super(name);
		this.commitMessage = commitMessage;
		this.commitTimestamp = commitTimestamp;
	}

	@Override
	public long getCommitTimestamp() {
		return commitTimestamp;
	}

	@Override
	public String getCommitMessage() {
		return commitMessage;
	}

	/** Add a parent to this commit node. */
	public TestCommitGraphNode addParent(TestCommitGraphNode parent) {
		// Call order sets each parent's index: the first parent added is index 0, which the
		// merge-message strategy treats as the branch merged into.
		parents.add(parent);
		parentIds.add(parent.getName());
		// Links the reverse edge so the parent's successors include this node; returning this
		// allows chained calls.
		parent.successors.add(this);
		return this;
	}

	@Override
	public RevCommit getCommit() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void resolve(Map<String, CommitGraphNode> nodesByName, Map<String, String> branchNamesByCommitName) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public AnyObjectId getCommitId() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public String toString() {
		// Parents and successors are printed by name only, not as whole nodes.
		return "TestCommitGraphNode [name=" + getName() +
			   ", commitMessage=" + commitMessage +
			   ", commitTimestamp=" + commitTimestamp +
			   ", branchName=" + this.branchName +
			   ", parents=" + CollectionUtils.map(parents, parent -> parent.getName()) +
			   ", successors=" + CollectionUtils.map(successors, successor -> successor.getName()) + "]";
	}

	public List<String> getParentIds() {
		return parentIds;
	}
}
