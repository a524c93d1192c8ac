package com.melnevo.index.repository.git;

import java.io.File;
import java.net.URI;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;

/** The Git repository a {@link GitRepositoryConnection} reads, cloned into the working directory unless local. */
public class GitMainRepository extends GitRepositoryBase {

	/** Directory below the working directory that holds the clones. */
	private static final String CLONES_DIRECTORY = "git-repositories";

	/** Constructor. */
	public GitMainRepository(GitRepositoryConnection connection, URI location) throws RepositoryException {
		super(connection, location);
	}

	/** {@inheritDoc} */
	@Override
	protected ISubModuleRegistry createSubModuleRegistry() {
		return new SubModuleRegistry(this);
	}

	/** {@inheritDoc} */
	@Override
	protected Repository setUpFileRepository() throws RepositoryException {
		return GitUtils.getExistingRepository(location);
	}

	/** {@inheritDoc} */
	@Override
	public File getLocalDirectory() {
		return getCloneDirectory(connection, location);
	}

	/** Returns the directory to clone the repository at the given location into, per project. */
	public static File getCloneDirectory(GitRepositoryConnection connection, URI location) {
		return new File(new File(new File(connection.getWorkingDirectory(), CLONES_DIRECTORY),
				connection.getProjectId()), location.getHost() + getSafeCloneLocationPath(location));
	}

	/** Returns the timestamp of the commit of the given revision, if it exists. */
	public Optional<Long> convertRevisionToTimestamp(String revision) {
		return GitUtils.getTimestampFromRevision(repository, revision);
	}

	/** Returns the included paths of the commit, including those of submodules. */
	public Set<String> crawl(RevCommit commit, int recursionDepth) throws RepositoryException {
		return crawl(commit, "", recursionDepth);
	}

	/** Returns a description of the repository for progress messages. */
	public String getLocationDescription() {
		return location.toString();
	}
}
