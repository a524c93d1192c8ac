package com.melnevo.index.migration.blacklist_v42_clone;

import java.io.Serializable;

/**
 * A base class for objects that are associated to a certain commit. It provides functionality to get the timestamp of
 * that associated commit and to order objects of this type with respect to their commit timestamp. It keeps a link to
 * its commit descriptor.
 *
 */
public abstract class MigrateV42CommitAssociatedObjectBase implements Comparable<com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase>,
		Serializable {

	/**
	 * Must equal the value in the stored streams, otherwise deserialization after class renaming
	 * fails.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The commit descriptor.
	 *
	 */
	protected MigrateV42CommitDescriptor commit;

	/** Constructor */
	protected MigrateV42CommitAssociatedObjectBase(MigrateV42CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Get commit's timestamp. */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/** Compares two instances of the same object type via their commit timestamp. */
	@Override
	public int compareTo(MigrateV42CommitAssociatedObjectBase other) {
		// Orders only by timestamp; objects on different commits with equal timestamps compare as
		// 0.
		return Long.valueOf(getTimestamp()).compareTo(other.getTimestamp());
	}

	/** Hash is based on the hash of the associated commit. */
	@Override
	public int hashCode() {
		// Throws a NullPointerException if the commit is null.
		return commit.hashCode();
	}

	/**
	 * Two objects of the type are equal if they are associated to the same commit. Furthermore, the foreign objects
	 * commit reference is not null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof MigrateV42CommitAssociatedObjectBase) {
			MigrateV42CommitAssociatedObjectBase other = (MigrateV42CommitAssociatedObjectBase) obj;
			// Any subclass with an equal commit counts as equal; a null commit on either side
			// gives false.
			return other.commit != null && other.commit.equals(commit);
		}
		return false;
	}

}
