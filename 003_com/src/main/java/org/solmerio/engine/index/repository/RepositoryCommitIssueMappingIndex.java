package org.solmerio.engine.index.repository;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index containing mappings from an Issue to a CommitDescriptor and vice versa.
 * The entry id is the issue's unique identifier.
 * <p>
 * Uses the generalized {@link RepositoryCommitMappingIndexBase} (which maps
 * from arbitrary Strings onto {@link CommitDescriptor} instances).
 */
public class RepositoryCommitIssueMappingIndex
		extends RepositoryCommitMappingIndexBase {

	/** Index name. */
	public static final String INDEX_NAME = "repository-commit-by-issue";

	/** Constructor. */
	public RepositoryCommitIssueMappingIndex(IStore store) {
		super(store);
	}

	/** Returns the commits for a given issue. Can be null. */
	public List<CommitDescriptor> getCommitsForIssue(String issue)
			throws StorageException {
		// Unlike the task index, a missing entry is passed through as null, so callers must check
		// for it.
		return getCommitsForId(issue);
	}

	/**
	 * Returns a list of issue ids for a given commit id.
	 */
	public List<String> getIssuesForCommit(CommitDescriptor commit)
			throws StorageException {
		// The base result is returned as it is. No null or empty-list conversion is added here.
		return getIdsForCommit(commit);
	}

	/**
	 * Returns a list of issues for each given commit. Has the same ordering as
	 * the given commit list.
	 */
	public List<List<String>> getIssuesForCommits(
			List<CommitDescriptor> commits) throws StorageException {
		return getIdsForCommits(commits);
	}

}
