package com.melnevo.index.repository.git;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Interface for the submodule registry. Only for internal usage.
 */
public interface ISubModuleRegistry {
	
	/**
	 * Crawls inside the given revision and returns a list with the submodule-ids
	 * 
	 * @return the ids of the submodules (<code>null</code> if the operation fails.
	 */
	Set<String> crawl(RevCommit revision, String moduleId, int recursionDepth) throws RepositoryException;

	/**
	 * Returns the content of the file indicated by the submodule-based-id.
	 */
	Optional<byte[]> getContent(String fileIdOfSubmodule, RevCommit lastRevision, int subModuleRecursionDepth,
			ILogger logger)
			throws RepositoryException;

	/**
	 * Creates the content entries for all analyzed submodules
	 */
	void createChangeEntries(RevCommit startRevision, RevCommit endRevision,
			RepositoryChangeSet changeSet, String moduleId, final String pathPrefix, int recursionDepth) throws RepositoryException;

	/**
	 * Registers and synchronizes the submodules of the given revisions.
	 */
	void initAndSynchronizeSubModules(Collection<String> revisions, int recursionDepth) throws RepositoryException;
	
}
