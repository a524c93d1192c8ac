package com.melnevo.index.migration.blacklist_v42_clone;

import java.io.Serializable;

/**
 * Abstract base class of all storage objects that are associated with a commit. This class implements the ordering as
 * well as the equality of storage objects.
 */
public abstract class MigrateV42CommitAssociatedObjectBase
		implements Comparable<MigrateV42CommitAssociatedObjectBase>, Serializable {

	/** Version */
	private static final long serialVersionUID = 1;

	/** The associated commit. */
	private MigrateV42CommitDescriptor commit;

	/** Constructor. */
	protected MigrateV42CommitAssociatedObjectBase(MigrateV42CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Returns the timestamp of the associated commit. */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(MigrateV42CommitAssociatedObjectBase other) {
		// Ordering uses only the commit timestamp, but equality uses the commit. Objects of
		// different commits with equal timestamps compare as 0 while not being equal, so a sorted
		// set keeps only one of them.
		return Long.valueOf(getTimestamp()).compareTo(other.getTimestamp());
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
		if (obj instanceof MigrateV42CommitAssociatedObjectBase) {
			MigrateV42CommitAssociatedObjectBase other = (MigrateV42CommitAssociatedObjectBase) obj;
			// An object whose commit is null is never equal to another one.
			return other.commit != null && other.commit.equals(commit);
		}
		return false;
	}
}
