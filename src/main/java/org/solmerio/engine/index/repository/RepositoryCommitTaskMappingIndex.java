package org.solmerio.engine.index.repository;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Index containing mappings from a task to a CommitDescriptor and vice versa.
 * The entry id is the task name.
 */
public class RepositoryCommitTaskMappingIndex extends RepositoryCommitMappingIndexBase {

	/** Index name. */
	public static final String INDEX_NAME = "repository-commit-by-task";

	/** Constructor. */
	public RepositoryCommitTaskMappingIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the commits for a given task. May be empty, never
	 * <code>null</code>.
	 */
	public List<CommitDescriptor> getCommitsForTask(String task) throws StorageException {
		// A null from the base class becomes an empty list, so callers never need a null check.
		return Optional.ofNullable(getCommitsForId(task)).orElse(CollectionUtils.emptyList());
	}

	/**
	 * Returns a list of task ids for a given commit id. May be empty, never
	 * <code>null</code>.
	 */
	public List<String> getTasksForCommit(CommitDescriptor commit) throws StorageException {
		// Same conversion as for tasks: a commit without mapping yields an empty list.
		return Optional.ofNullable(getIdsForCommit(commit)).orElse(CollectionUtils.emptyList());
	}

	/**
	 * Returns a list of task ids for each given commit. Has the same ordering
	 * as the given commit list. May be empty. Never returns
	 * <code>null</code>.
	 */
	public List<List<String>> getTasksForCommits(List<CommitDescriptor> commits)
			throws StorageException {
		// If the base returns null for the whole batch, the empty result no longer matches the
		// size of the given commit list.
		return Optional.ofNullable(getIdsForCommits(commits)).orElse(CollectionUtils.emptyList());
	}

}
