package com.melnevo.index.repository.git.github;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Retrieves the commits and changes of a Git repository hosted in GitHub, connected as the {@link GitHubRepositoryConnector}'s parameters say. */
@ASolmeRioProcessor(description = "Retrieves the changes of a Git repository hosted in GitHub.")
public class GitHubChangeRetriever extends RepositoryChangeRetrieverBase {

	/** The connector, set up from the parameters of the block. */
	@ASolmeRioParameterObject
	public GitHubRepositoryConnector connector = new GitHubRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getLogger());
	}
}
