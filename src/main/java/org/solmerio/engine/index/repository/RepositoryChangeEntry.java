/*
 * Holds one changed file of a repository change: its path, revision and commit, plus the change
 * type and optional origin path and origin commit inherited from RepositoryChangeInfo. Every
 * constructor delegates to the six-argument one, which checks the rules for all fields. Instances
 * are immutable, and equals, hashCode and toString all draw on the same six fields.
 */
package org.solmerio.engine.index.repository;

import java.util.Date;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Entry for {@link ProjectRepositoryChangeIndex}. */
public class RepositoryChangeEntry extends RepositoryChangeInfo {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Path of changed resource inside repository. */
	private final String path;

	/**
	 * Revision of changed resource inside repository. Format depends on the type of
	 * repository
	 */
	private final String revision;

	/** The CommitDescriptor for the commit of this change. */
	private final CommitDescriptor commit;

	/** Constructor. */
	public RepositoryChangeEntry(String path, String revision, ERepositoryChangeType changeType,
			CommitDescriptor commit) {
		// Builds an entry with no origin, so both origin path and origin commit stay null.
		this(path, revision, changeType, commit, null, null);
	}

	/** Constructor. */
	public RepositoryChangeEntry(String path, String revision, CommitDescriptor commit, RepositoryChangeInfo changeInfo) {
		// Takes the change type and origin from changeInfo, which is dereferenced here and so must
		// not be null.
		this(path, revision, changeInfo.getChangeType(), commit, changeInfo.getOriginPath(),
				changeInfo.getOriginCommit());
	}

	/**
	 * Constructor that changes the path and originPath of the existing entry, but
	 * keeps its revision, changeType, commit, and originCommit.
	 */
	public RepositoryChangeEntry(String path, String originPath, RepositoryChangeEntry entry) {
		// Reads the other entry's fields directly, so only path and origin path change while
		// revision, change type, commit and origin commit carry over.
		this(path, entry.revision, entry.changeType, entry.commit, originPath, entry.originCommit);
	}

	/** Constructor. */
	public RepositoryChangeEntry(String path, String revision, ERepositoryChangeType changeType,
			CommitDescriptor commit, String originPath, CommitDescriptor originCommit) {

		// The superclass stores the change type without checking it, so the non-null check follows
		// here.
		super(originPath, originCommit, changeType);
		CCSMAssert.isNotNull(changeType, "The change type may not be null for a repository change entry");

		CCSMAssert.isNotNull(path, "The path may not be null for a repository change entry");
		this.path = path;

		CCSMAssert.isNotNull(revision, "The revision may not be null for a repository change entry");
		this.revision = revision;

		CCSMAssert.isNotNull(commit, "The commit may not be null for a repository change entry");
		this.commit = commit;

		// An origin commit needs an origin path, but an origin path with a null origin commit
		// passes.
		CCSMAssert.isFalse(originPath == null && originCommit != null,
				"Invalid combination of origin path (null) and origin timestamp (not -1) in RepositoryChangeEntry constructor");
	}

	/** @see #path */
	public String getPath() {
		return path;
	}

	/** @see #revision */
	public String getRevision() {
		return revision;
	}

	/** @see #commit */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();

		// 1st general part
		result.append(path);
		result.append('|');
		result.append(revision);
		result.append('|');
		result.append(changeType);
		result.append('|');
		// Shows the commit both as a date and as raw branch and timestamp; timestamp 0 on branch
		// "main" ends in "(main:0)".
		result.append(new Date(commit.getTimestamp()) + " (" + commit.getBranchName() + ":" + commit.getTimestamp()
				+ ")");

		// 2nd general part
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

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Hashes the same six fields that equals compares, so equal entries share a hash.
		return Objects.hash(path, revision, changeType, commit, originPath, originCommit);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RepositoryChangeEntry) {
			RepositoryChangeEntry other = (RepositoryChangeEntry) obj;
			// The constructor asserts that path, revision and commit are non-null, so they are
			// compared directly, while the nullable origin fields go through Objects.equals.
			return path.equals(other.path) && Objects.equals(originPath, other.originPath)
					&& revision.equals(other.revision) && changeType == other.changeType && commit.equals(other.commit)
					&& Objects.equals(originCommit, other.originCommit);
		}
		return false;
	}
}
