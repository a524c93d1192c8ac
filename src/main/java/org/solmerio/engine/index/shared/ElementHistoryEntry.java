package org.solmerio.engine.index.shared;

import java.util.Objects;

import javax.annotation.Nullable;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Bean for an entry in the history of an element. Each entry records the commit at which some modification on the
 * element occurred together with the type of this modification.
 */
public class ElementHistoryEntry extends CommitAssociatedObjectBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The type of change. */
	private final ERepositoryChangeType changeType;

	/** The origin path. */
	@Nullable
	private final String originPath;

	/** The origin commit. */
	@Nullable
	private final CommitDescriptor originCommit;

	/**
	 * Instantiates an {@link ElementHistoryEntry} for a change {@code ADD, EDIT, DELETE}. In these cases, origin
	 * information is always {@code null}.
	 */
	public ElementHistoryEntry(ERepositoryChangeType changeType, CommitDescriptor commit) throws SolmeRioException {
		// Java requires the super call first, so the commit is stored before the change type is
		// checked.
		super(commit);
		// Only ADD, EDIT and DELETE are accepted; ORIGIN_CHANGE needs the constructor that takes
		// an origin path.
		if (!changeType.equals(ERepositoryChangeType.ADD) && !changeType.equals(ERepositoryChangeType.EDIT)
				&& !changeType.equals(ERepositoryChangeType.DELETE)) {
			throw new SolmeRioException(
					"You cannot instantiate a ElementHistory for a changed origin when no origin path and origin version are given.");
		}
		this.changeType = changeType;
		this.originPath = null;
		this.originCommit = null;
	}

	/**
	 * Instantiates an {@link ElementHistoryEntry} for a change in the origin of the file.
	 */
	public ElementHistoryEntry(String originPath, CommitDescriptor originCommit, CommitDescriptor commit) {
		super(commit);
		// Only the path is required; the origin commit is not checked and may be null.
		CCSMAssert.isNotNull(originPath,
				"Should not instantiate an element history for a change in origin with an origin path of null");
		this.changeType = ERepositoryChangeType.ORIGIN_CHANGE;
		this.originPath = originPath;
		this.originCommit = originCommit;
	}

	/** Copy constructor. */
	protected ElementHistoryEntry(ElementHistoryEntry historyEntry) {
		// Goes through the commit constructor, which builds a fresh descriptor from branch and
		// timestamp.
		super(historyEntry.getCommit());
		this.changeType = historyEntry.changeType;
		this.originPath = historyEntry.originPath;
		this.originCommit = historyEntry.originCommit;
	}

	/** Getter. */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/** Getter. */
	public String getOriginPath() {
		return originPath;
	}

	/** Getter. */
	public CommitDescriptor getOriginCommit() {
		return originCommit;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(changeType);
		result.append(" @ ");
		// Only the timestamp is printed, not the branch.
		result.append(getTimestamp());
		if (originPath != null) {
			result.append(" origin: ");
			result.append(originPath);
			result.append(" @ ");
			result.append(originCommit);
		}
		return result.toString();
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// XOR of the commit hash with the hash of this entry's own fields, matching equals, which
		// compares all of them.
		return super.hashCode() ^ Objects.hash(changeType, originCommit, originPath);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// super.equals returns false for null, so obj is non-null from here on.
		if (!super.equals(obj))
			return false;
		// Requiring the exact class keeps subclasses from equaling base entries.
		if (getClass() != obj.getClass())
			return false;
		ElementHistoryEntry other = (ElementHistoryEntry) obj;
		if (changeType != other.changeType)
			return false;
		if (originCommit == null) {
			if (other.originCommit != null)
				return false;
		} else if (!originCommit.equals(other.originCommit))
			return false;
		if (originPath == null) {
			if (other.originPath != null)
				return false;
		} else if (!originPath.equals(other.originPath))
			return false;
		return true;
	}

}
