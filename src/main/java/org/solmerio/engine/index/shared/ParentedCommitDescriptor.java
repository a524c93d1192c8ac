package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Represents commit meta data.
 * <p>
 * Besides all properties of its super type it also carries the parent commits of
 * the represented commit in the Git repository.
 * <p>
 * Note: This class is not thread safe.
 */
public class ParentedCommitDescriptor extends CommitDescriptor {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** Reference to all parent commits */
	private final List<CommitDescriptor> parentCommits = new ArrayList<>();

	/** Constructor taking parent info as a {@link CommitDescriptor} list */
	public ParentedCommitDescriptor(CommitDescriptor commitDescriptor, List<CommitDescriptor> parentCommits) {
		// Only the branch name and timestamp of the argument are taken over. Parents must come
		// through the list, which is why the copy constructor passes them explicitly.
		super(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());

		insertParentCommits(parentCommits);
	}

	/** Adds all parents to this object based on the given commits */
	private void insertParentCommits(List<CommitDescriptor> commits) {
		for (CommitDescriptor parentCommit : commits) {
			// Each parent is re-created as a plain CommitDescriptor. Subclass data of the parents
			// is dropped, and later changes to the caller's list do not show here.
			parentCommits.add(new CommitDescriptor(parentCommit.getBranchName(), parentCommit.getTimestamp()));
		}
	}

	/** Constructor taking parent info as an Array or variable args */
	public ParentedCommitDescriptor(String commitHash, long timestamp, CommitDescriptor... parentCommits) {
		super(commitHash, timestamp);

		insertParentCommits(Arrays.asList(parentCommits));
	}

	/** Constructor with the given parent commits (none for a commit without parents). */
	public ParentedCommitDescriptor(CommitDescriptor commitDescriptor, CommitDescriptor... parentCommits) {
		this(commitDescriptor, Arrays.asList(parentCommits));
	}

	/** Copy constructor */
	public ParentedCommitDescriptor(ParentedCommitDescriptor origin) {
		this(origin, origin.parentCommits);
	}

	/**
	 * Returns unmodifiable list of all parent commits. Order depends on the order the parents were
	 * given in a merge inside the Git repository. Can be empty if the represented commit already
	 * was the first commit in the repository.
	 */
	public UnmodifiableList<CommitDescriptor> getParentCommits() {
		return CollectionUtils.asUnmodifiable(parentCommits);
	}

	/**
	 * Returns the first parent in case a merge took place in the repository. In the common case, there
	 * is only one parent and it is returned by this method. Returns null in case no parent commit
	 * exists, i.e. the represented commit was the first commit in the repository.
	 */
	public CommitDescriptor getFirstParentCommit() {
		if (isStartCommit()) {
			return null;
		}
		// The isStartCommit guard keeps get(0) from failing on an empty list.
		return parentCommits.get(0);
	}

	/**
	 * Returns a list of all other parent commits except the first parent commit. If
	 * either no parent exists or a merge took place in the repository an {@link UnmodifiableList}
	 * is returned.
	 */
	public UnmodifiableList<CommitDescriptor> getOtherParentCommits() {
		if (isStartCommit()) {
			return CollectionUtils.asUnmodifiable(Collections.emptyList());
		}
		// For a single parent this gives an empty list. The result is a view backed by the parent
		// list.
		return CollectionUtils.asUnmodifiable(parentCommits.subList(1, parentCommits.size()));
	}

	/** Returns true if this node represents a commit created through a merge in Git */
	public boolean isMergeCommit() {
		return parentCommits.size() > 1;
	}

	/**
	 * Returns true if the represented commit is the first commit in the repository, i.e. it has no
	 * parent commit.
	 */
	public boolean isStartCommit() {
		return parentCommits.isEmpty();
	}

	/** Returns a human-readable description of this instance including its parents */
	public String toStringWithParents() {
		StringBuilder str = new StringBuilder();
		str.append(this);
		parentCommits.forEach(p -> str.append(" parent:").append(p));
		return str.toString();
	}
}
