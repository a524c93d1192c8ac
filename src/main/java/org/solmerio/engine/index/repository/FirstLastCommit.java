package org.solmerio.engine.index.repository;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nonnull;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Represents the first and last commit in a repository.
 */
public class FirstLastCommit implements Serializable {

	/** Version for serialization */
	private static final long serialVersionUID = 1L;

	/** The first commit in a repository. */
	public final CommitDescriptor firstCommit;

	/** The last commit in a repository. */
	public final CommitDescriptor lastCommit;

	/** Constructor */
	public FirstLastCommit(@Nonnull CommitDescriptor firstCommit, @Nonnull CommitDescriptor lastCommit) {
		// Equal timestamps are allowed, so a single commit may be both first and last.
		CCSMAssert.isTrue(firstCommit.getTimestamp() <= lastCommit.getTimestamp(),
				"First commit cannot be older than last commit");

		this.firstCommit = firstCommit;
		this.lastCommit = lastCommit;
	}

	/**
	 * Extracts the first and the last commit in the given set. Returns null if the
	 * set is empty.
	 */
	public static FirstLastCommit extractFromList(Set<CommitDescriptor> commits) {
		// Callers must handle the null result for an empty set.
		if (commits.isEmpty()) {
			return null;
		}

		// First and last come from the natural ordering of the commits. The constructor's
		// assertion only holds if that ordering agrees with the timestamps.
		SortedSet<CommitDescriptor> sortedCommits = new TreeSet<>(commits);
		return new FirstLastCommit(sortedCommits.first(), sortedCommits.last());
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(firstCommit, lastCommit);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FirstLastCommit)) {
			return false;
		}
		FirstLastCommit other = (FirstLastCommit) obj;
		return Objects.equals(firstCommit, other.firstCommit) && Objects.equals(lastCommit, other.lastCommit);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "[FirstLastCommit] First: " + firstCommit.toString() + ", last: " + lastCommit.toString();
	}
}
