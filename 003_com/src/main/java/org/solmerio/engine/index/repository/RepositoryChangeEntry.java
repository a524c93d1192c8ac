package org.solmerio.engine.index.repository;

import java.util.Date;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Single line or entry of a repository changes index. It extends
 * {@link RepositoryChangeInfo}, adding the path being changed, the revision
 * and the commit.
 */
public class RepositoryChangeEntry extends RepositoryChangeInfo {

	/** The path for which this object stores the change information. */
	private final String path;

	/** The file revision associated with this change. */
	private final String revision;

	/**
	 * The commit that included the change.
	 */
	private final CommitDescriptor commit;

	/**
	 * Constructor for path-based information where the change only occurred in
	 * the path given.
	 */
	public RepositoryChangeEntry(String path, String revision, ERepositoryChangeType changeType,
			CommitDescriptor commit) {
		// This entry has no origin, so both the origin path and the origin commit are null.
		this(path, revision, changeType, commit, null, null);
	}

	/**
	 * Constructor for repository information based on a path and a single
	 * change info.
	 */
	public RepositoryChangeEntry(String path, String revision, CommitDescriptor commit,
			RepositoryChangeInfo changeInfo) {
		// changeInfo is dereferenced here, so it must not be null.
		this(path, revision, changeInfo.getChangeType(), commit, changeInfo.getOriginPath(),
				changeInfo.getOriginCommit());
	}

	/**
	 * Creates a new object with the change information linking to the given
	 * origin path.
	 * 
	 * @param originPath
	 *            the origin path.
	 * @param entry
	 *            the entry from which to copy the remaining properties
	 */
	public RepositoryChangeEntry(String path, String originPath, RepositoryChangeEntry entry) {
		// This copies the revision, change type, commit and origin commit from the entry but
		// replaces the origin path.
		this(path, entry.revision, entry.changeType, entry.commit, originPath, entry.originCommit);
	}

	/** Constructor for full set of information. */
	public RepositoryChangeEntry(String path, String revision, ERepositoryChangeType changeType,
			CommitDescriptor commit, String originPath, CommitDescriptor originCommit) {
		// The super call must come first, so the null checks below run after the base fields are
		// already set.
		super(originPath, originCommit, changeType);

		CCSMAssert.isNotNull(changeType,
				"The change type may not be null for a repository change entry");

		CCSMAssert.isNotNull(path, "The path may not be null for a repository change entry");
		this.path = path;

		CCSMAssert.isNotNull(revision,
				"The revision may not be null for a repository change entry");
		this.revision = revision;

		CCSMAssert.isNotNull(commit, "The commit may not be null for a repository change entry");
		this.commit = commit;

		// An origin commit is only allowed together with an origin path. An origin path without a
		// commit is accepted.
		CCSMAssert.isFalse(originPath == null && originCommit != null,
				"Invalid combination of origin path (null) and origin " + "timestamp (not -1"
						+ ") in RepositoryChangeEntry constructor");
	}

	/** Returns the path. */
	public String getPath() {
		return path;
	}

	/**
	 * Returns the file revision associated with this change.
	 */
	public String getRevision() {
		return revision;
	}

	/** Returns the commit that resulted in this change. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	@Override
	public String toString() {
		// Example output: "a/b.java|r7|ADD|<date> (main:1000)| no change in origin".
		StringBuffer result = new StringBuffer();
		result.append(path);
		result.append('|');
		result.append(revision);
		result.append('|');
		result.append(changeType);
		result.append('|');
		// Date reads the timestamp as milliseconds since the epoch.
		result.append(new Date(commit.getTimestamp()) + " (" + commit.getBranchName() + ":"
				+ commit.getTimestamp() + ")");
		if (originPath != null) {
			result.append("| origin: ");
			result.append(originPath);
			result.append(" @ ");
			result.append(originCommit);
		} else {
			result.append("| no change in origin");
		}

		return result.toString();
	}

	@Override
	public int hashCode() {
		// This uses the same six fields as equals and must be kept in step with it.
		return Objects.hash(path, revision, changeType, commit, originPath, originCommit);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RepositoryChangeEntry) {
			RepositoryChangeEntry other = (RepositoryChangeEntry) obj;
			// The origin fields may be null, so they use Objects.equals. The other fields are
			// asserted non-null in the constructor. Because of the instanceof check, a subclass
			// instance can compare equal.
			return path.equals(other.path) && Objects.equals(originPath,
					other.originPath) && revision
							.equals(other.revision)
					&& changeType == other.changeType && commit.equals(other.commit) && Objects
					.equals(originCommit, other.originCommit);
		}
		return false;
	}

}
