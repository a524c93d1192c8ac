package org.solmerio.engine.index.shared;

import java.io.Serializable;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;

/**
 * Base class for data linked to a commit.
 */
@ExportToJavaScript
public abstract class CommitAssociatedObjectBase implements Comparable<CommitAssociatedObjectBase>, Serializable {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1L;

	/** The commit (descriptor) to which this results are associated. */
	private CommitDescriptor commit;

	/** Constructor. */
	protected CommitAssociatedObjectBase(long timestamp) {
		// A bare timestamp is turned into an unbranched commit descriptor.
		this(CommitDescriptor.createUnbranchedDescriptor(timestamp));
	}

	/** Constructor. */
	protected CommitAssociatedObjectBase(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Returns the timestamp of the commit for this entry. */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/** Returns the commit's descriptor */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Sets the commit's descriptor. */
	public void setCommit(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(CommitAssociatedObjectBase other) {
		// Orders by timestamp alone, so objects on different branches with the same timestamp
		// compare as 0 while equals is false.
		return Long.valueOf(getTimestamp()).compareTo(Long.valueOf(other.getTimestamp()));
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
			// Any subclass instance with an equal commit counts as equal; the concrete type is not
			// compared.
			return other.commit != null && other.commit.equals(commit);
		}
		return false;
	}
}
