package com.melnevo.index.repository.git;

import java.util.Map;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/** A node in the commit graph used for the Git history. */
public class GitCommitGraphNode extends CommitGraphNode {

	/** Underlying commit. */
	private final RevCommit commit;

	/** Constructor. */
	public GitCommitGraphNode(RevCommit commit) {
		super(commit.getName());
		this.commit = commit;

	}

	/** {@inheritDoc} */
	@Override
	public RevCommit getCommit() {
		return commit;
	}

	/** {@inheritDoc} */
	@Override
	public AnyObjectId getCommitId() {
		return commit.getId();
	}

	/** {@inheritDoc} */
	@Override
	public String getCommitMessage() {
		return commit.getFullMessage();
	}

	/** Returns the time stamp of this commit. */
	@Override
	public long getCommitTimestamp() {
		// Committer time, not author time, in milliseconds since the epoch.
		return commit.getCommitterIdent().getWhen().getTime();
	}

	/** Resolves all references from parents and children. */
	@Override
	public void resolve(Map<String, CommitGraphNode> nodesByName,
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
			CommitGraphNode parentNode = nodesByName.get(parent.getName());
			if (parentNode != null) {
				parents.add(parentNode);
				// Edges are recorded on both sides so that remove() and topSort can walk either
				// direction. Each call appends, so a node is resolved only once.
				parentNode.successors.add(this);
			}
		}
	}

	@Override
	public String toString() {
		return "GitCommitGraphNode [commit=" + commit + ", branchName="
				+ branchName + "]";
	}
}
