package org.solmerio.engine.index.repository;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Maps repository commits to issues and issues to repository commits.
 */
@AIndex(name = RepositoryCommitIssueMappingIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK })
public class RepositoryCommitIssueMappingIndex extends RepositoryCommitMappingIndexBase implements IProjectIndex {

	/** Name used for indexing. */
	public static final String INDEX_NAME = "repository-commit-by-issue";

	/** Constructor. */
	public RepositoryCommitIssueMappingIndex(IStore storage) {
		super(storage);
	}

	/**
	 * Returns list of commit descriptors, containing the commit data that
	 * issueID is mapped to. (can contain duplicates: the same revision on
	 * different branches)
	 */
	public List<CommitDescriptor> getCommitsForIssue(String issueID) throws StorageException {
		// Pure delegate. Issue IDs are the generic IDs of RepositoryCommitMappingIndexBase, so
		// lookups and duplicates behave as in the base class.
		return getCommitsForId(issueID);
	}

	/**
	 * Returns a map from issue ID to {@link CommitDescriptor}s for the given
	 * issue IDs.
	 */
	public SetMap<String, CommitDescriptor> getCommitsForIssues(List<String> issueIDs) throws StorageException {
		return getCommitsForIds(issueIDs);
	}

	/**
	 * Returns List of Strings field with a commit's issue IDs.
	 */
	public List<String> getIssuesForCommit(CommitDescriptor commitDescriptor) throws StorageException {
		// The same mapping read in the opposite direction, from a commit to its issue IDs.
		return getIdsForCommit(commitDescriptor);
	}

	/**
	 * Returns list of issue IDs for a list of commit descriptors
	 */
	public List<List<String>> getIssuesForCommits(List<CommitDescriptor> commitDescriptors) throws StorageException {
		// Batch form of getIssuesForCommit, delegating to getIdsForCommits of the base class.
		return getIdsForCommits(commitDescriptors);
	}

}
