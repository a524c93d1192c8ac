package org.solmerio.engine.index.repository;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.logging.ILogger;

/** Abstracts some type of version control system (VCS) to be protocol-agnostic. */
public interface IRepositoryConnection {
	/** An invalid timestamp */
	long INVALID_TIMESTAMP = -1l;

	/** Retrieves and returns the name of the default branch. */
	String getDefaultBranchName() throws RepositoryException;

	/**
	 * Retrieves a user-friendly VCS-specific representation of this connection's
	 * location.
	 */
	String getLocationDescription() throws RepositoryException;

	/** Expands the provided commit tree with data from the repository. */
	void expandCommitTree(ICommitTree commitTree, ILogger logger) throws RepositoryException;

	/** Get the repository change set between the given revisions. */
	RepositoryChangeSet getChangeSet(CommitTreeRevision leftRevision, List<CommitTreeRevision> rightRevisions)
			throws RepositoryException;

	/** Crawls into a particular revision of the repository. */
	Set<String> crawl(CommitTreeRevision revision) throws RepositoryException;

	/**
	 * Get the raw contents of the files with the given paths, in the given
	 * revision.
	 */
	List<byte[]> getContent(List<String> filePaths, CommitTreeRevision revision) throws RepositoryException;

	/** Determine if the given path should be included. */
	boolean isIncluded(String path);

	/** Returns an identifier for this repository connection. */
	String getConnectionIdentifier();

	/** Closes this repository connection. */
	void close() throws RepositoryException;

	/**
	 * Returns a tuple with the author's name and the commit message for the given
	 * revisions.
	 */
	Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision leftRevision,
			List<CommitTreeRevision> rightRevisions) throws RepositoryException;
}
