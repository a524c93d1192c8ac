package org.solmerio.engine.persistence.store.branched;

import java.io.Serializable;

/** A commit of a branched store: its name and the name of its parent commit (or <code>null</code>). */
public class BranchCommitInfo implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Name of the commit, see {@link BranchedStoreUtils#createCommitName(String, long)}. */
	private final byte[] commitName;

	/** Name of the parent commit or <code>null</code>. */
	private final byte[] parentCommitName;

	/** Constructor. */
	public BranchCommitInfo(byte[] commitName, byte[] parentCommitName) {
		this.commitName = commitName;
		this.parentCommitName = parentCommitName;
	}

	/** Returns the name of the commit. */
	public byte[] getCommitName() {
		return commitName;
	}

	/** Returns the name of the parent commit or <code>null</code>. */
	public byte[] getParentCommitName() {
		return parentCommitName;
	}
}
