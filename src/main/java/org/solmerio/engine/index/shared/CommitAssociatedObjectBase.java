package org.solmerio.engine.index.shared;

import java.io.Serializable;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;

/**
 * The basis for all objects that have been associated to a commit in Melnevo.
 *
 * The default implementations of the hashCode, compareTo and equals methods make objects stored in a Melnevo index
 * comparable based on their commit information.
 */
@ExportToJavaScript
public abstract class CommitAssociatedObjectBase implements Comparable<CommitAssociatedObjectBase>, Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The commit the object is correlated to. */
	private CommitDescriptor commit;

	/** Creates a new management base info. */
	protected CommitAssociatedObjectBase(long timestamp) {
		this(CommitDescriptor.createUnbranchedDescriptor(timestamp));
	}

	/** Creates a new management base info. */
	protected CommitAssociatedObjectBase(CommitDescriptor commit) {
		// Stores a new descriptor built from branch name and timestamp instead of keeping the
		// passed instance.
		this.commit = new CommitDescriptor(commit.getBranchName(), commit.getTimestamp());
	}

	/** Getter. */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/** Getter. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Sets the commit. */
	public void setCommit(CommitDescriptor commit) {
		// Unlike the constructor, this keeps the passed instance.
		this.commit = commit;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(CommitAssociatedObjectBase o) {
		// Orders by timestamp alone, so objects on different branches with the same timestamp
		// compare as 0, even though equals compares the whole commit.
		return Long.valueOf(getTimestamp()).compareTo(o.getTimestamp());
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return commit.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof CommitAssociatedObjectBase) {
			CommitAssociatedObjectBase other = (CommitAssociatedObjectBase) obj;
			// Equality here is decided by the commit only; ElementHistoryEntry adds its own fields
			// on top.
			return other.commit != null && other.commit.equals(commit);
		}
		return false;
	}
}
