package org.solmerio.engine.index.repository;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Project-wide repository change index that additionally stores the status of
 * the project's repositories.
 */
@AIndex(name = ProjectRepositoryChangeIndex.INDEX_NAME, options = { EStorageOption.COMMIT_ISOLATED })
public class ProjectRepositoryChangeIndex extends RepositoryChangeIndexBase implements IProjectIndex {

	/** Name of this index */
	public static final String INDEX_NAME = "project-repositorychanges";

	/** Key under which information on the project repository status is stored. */
	private static final String RETRIEVAL_STATUS_KEY = "retrieval-status";

	/** Instance initialization constructor. */
	public ProjectRepositoryChangeIndex(IStore storage) {
		super(storage);
	}

	/** Returns status of the repositories in this index */
	public ProjectRepositoryStatus getRepositoryStatus() throws StorageException {
		byte[] statusBytes = store.getWithString(RETRIEVAL_STATUS_KEY);
		// A null result means no status has been stored yet. An empty status is returned instead,
		// without writing it back.
		ProjectRepositoryStatus status = (ProjectRepositoryStatus) StorageUtils.deserialize(statusBytes);
		if (status == null) {
			return new ProjectRepositoryStatus();
		}
		return status;
	}

	/** Merge a commit tree into the repository status of this index. */
	public void mergeCommitTree(CommitTree commitTree) throws StorageException {
		// Read, merge and write back must happen under one lock. Otherwise two concurrent merges
		// could both read the old status, and the later write would drop the other's branch names.
		Lock lock = store.obtainLock("merge-commit-tree");
		lock.lock();
		try {
			byte[] statusBytes = store.getWithString(RETRIEVAL_STATUS_KEY);
			ProjectRepositoryStatus status = (ProjectRepositoryStatus) StorageUtils.deserialize(statusBytes);
			if (status == null) {
				// Only the first merged tree sets the default branch. Later merges only add branch
				// names and never replace the default branch.
				status = new ProjectRepositoryStatus(commitTree);
			} else {
				status.mergeIn(commitTree);
			}

			store.putWithString(RETRIEVAL_STATUS_KEY, StorageUtils.serialize(status));
		} finally {
			// The lock is released even when reading or writing the store throws.
			lock.unlock();
		}
	}

	/** Metadata object for repositories that are already known */
	public static class ProjectRepositoryStatus implements Serializable {

		/** Version for serialisation */
		private static final long serialVersionUID = 1L;

		/** The default branch name. */
		private final String defaultBranchName;

		/** The branch names present in the repository. */
		private final Set<String> branchNames = new HashSet<>();

		/** Creates an empty status. */
		public ProjectRepositoryStatus() {
			// An empty status has no default branch, so callers may see null.
			defaultBranchName = null;
		}

		/** Constructor. */
		public ProjectRepositoryStatus(CommitTree commitTree) {
			defaultBranchName = commitTree.getDefaultBranchName();
			mergeIn(commitTree);
		}

		/** Merge a commit tree into this status */
		public void mergeIn(CommitTree commitTree) {
			branchNames.addAll(commitTree.getKnownBranchNames());
		}

		/** @see #defaultBranchName */
		public String getDefaultBranchName() {
			return defaultBranchName;
		}

		/** @see #branchNames */
		public Set<String> getBranchNames() {
			// Returns the internal set itself. Changes by callers alter this status, and they are
			// kept only if the status is serialized again.
			return branchNames;
		}

		/**
		 * Returns the branch names only for non-precommit branches
		 */
		public Set<String> getNonPrecommitBranchNames() {
			// Builds a new set on every call, so changes to it do not affect this status.
			return branchNames.stream().filter(name -> !PreCommitUtils.isPrecommitBranch(name))
					.collect(Collectors.toSet());
		}

	}

}
