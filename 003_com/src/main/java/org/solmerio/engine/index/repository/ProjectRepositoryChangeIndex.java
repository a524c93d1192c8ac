package org.solmerio.engine.index.repository;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Index to store the repository change entries for a project.
 */
public class ProjectRepositoryChangeIndex extends RepositoryChangeIndexBase {

	/** Index name. */
	public static final String INDEX_NAME = "project-repositorychanges";

	/** Key used to store status information in the index. */
	private static final String RETRIEVAL_STATUS_KEY = "retrieval-status";

	/** Constructor. */
	public ProjectRepositoryChangeIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the knowledge this project has about the state of the repository
	 * it uses.
	 */
	public ProjectRepositoryStatus getRepositoryStatus() throws StorageException {
		// The whole status lives under one fixed key.
		ProjectRepositoryStatus repositoryStatus = (ProjectRepositoryStatus) StorageUtils
				.deserialize(store.getWithString(RETRIEVAL_STATUS_KEY));

		// If there is no data, we return an empty status
		if (repositoryStatus == null) {
			// The fresh empty status is returned but not stored, so callers never receive null.
			return new ProjectRepositoryStatus();
		}

		return repositoryStatus;
	}

	/**
	 * Merges the given commit tree into the existing knowledge about the
	 * fetched repository.
	 */
	public void mergeCommitTree(CommitTree commitTree) throws StorageException {
		// The status is read, updated in memory and written back whole under the same key.
		ProjectRepositoryStatus repositoryStatus = (ProjectRepositoryStatus) StorageUtils
				.deserialize(store.getWithString(RETRIEVAL_STATUS_KEY));

		// if no data yet, we create a new status from the commit tree
		if (repositoryStatus == null) {
			// The main branch name is taken only from the first commit tree. Later merges never
			// change it.
			repositoryStatus = new ProjectRepositoryStatus(commitTree);
		} else {
			repositoryStatus.mergeIn(commitTree);
		}

		store.putWithString(RETRIEVAL_STATUS_KEY, StorageUtils.serialize(repositoryStatus));
	}

	/** Represents the knowledge that a single project has about a repository */
	public static class ProjectRepositoryStatus implements Serializable {

		/**
		 * Stored statuses are read back with this class, so field changes must stay compatible
		 * with data serialized under this UID.
		 */
		private static final long serialVersionUID = 1L;

		/** The name of the main branch */
		private final String mainBranchName;

		/** Distinct set of all known branch names */
		private final Set<String> branchNames = new HashSet<>();

		/**
		 * Creates an empty status
		 */
		public ProjectRepositoryStatus() {
			// An empty status has no main branch name, so the getter returns null.
			mainBranchName = null;
		}

		/**
		 * Creates a status that contains the branches of the given commit tree
		 */
		public ProjectRepositoryStatus(CommitTree commitTree) {
			mainBranchName = commitTree.getMainBranchName();
			mergeIn(commitTree);
		}

		/**
		 * Adds all branches that are known from the given commit tree to the
		 * status.
		 */
		public void mergeIn(CommitTree commitTree) {
			// The set drops duplicate names, and merging only adds names and never removes any.
			branchNames.addAll(commitTree.getKnownBranchNames());
		}

		/** Returns the name of the main branch in the backing repository */
		public String getMainBranchName() {
			return mainBranchName;
		}

		/** The set of all known branch names. */
		public Set<String> getBranchNames() {
			// The live set is returned, so changes made by callers alter this status.
			return branchNames;
		}

	}
}
