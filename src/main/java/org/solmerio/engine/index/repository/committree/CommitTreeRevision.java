package org.solmerio.engine.index.repository.committree;

import java.io.Serializable;
import java.util.Objects;

/** Identifies a node of the commit tree: a revision of the repository on a branch. */
public class CommitTreeRevision implements Serializable {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The revision (e.g. a SHA1 or revision number). */
	private final String revision;

	/** The name of the branch. */
	private final String branchName;

	/** Constructor. */
	public CommitTreeRevision(String revision, String branchName) {
		this.revision = revision;
		this.branchName = branchName;
	}

	/** Returns the revision. */
	public String getRevision() {
		return revision;
	}

	/** Returns the branch name. */
	public String getBranchName() {
		return branchName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CommitTreeRevision)) {
			return false;
		}
		CommitTreeRevision other = (CommitTreeRevision) obj;
		return Objects.equals(revision, other.revision) && Objects.equals(branchName, other.branchName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(revision, branchName);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return revision + "@" + branchName;
	}
}
