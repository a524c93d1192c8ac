package com.melnevo.index.repository.git;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Reads the content of the changed files of a Git repository, connected as the {@link GitRepositoryConnector}'s parameters say. */
@ASolmeRioProcessor(description = "Updates the content from a Git repository.")
public class GitContentUpdater extends RepositoryContentUpdaterBase {

	/** The connector, set up from the parameters of the block. */
	@ASolmeRioParameterObject
	public GitRepositoryConnector connector = new GitRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getLogger());
	}
}
