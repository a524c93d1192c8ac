package com.melnevo.index.repository.git;

import java.io.File;
import java.net.URI;

import org.eclipse.jgit.lib.Repository;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;

/** A Git repository included as submodule by another one, read through the connection of the main repository. */
public class GitSubModuleRepository extends GitRepositoryBase {

	/** Constructor. */
	public GitSubModuleRepository(GitRepositoryConnection connection, URI location) throws RepositoryException {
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
		return GitMainRepository.getCloneDirectory(connection, location);
	}
}
