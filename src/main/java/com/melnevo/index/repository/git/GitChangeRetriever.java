package com.melnevo.index.repository.git;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Retrieves the commits and changes of a Git repository, connected as the {@link GitRepositoryConnector}'s parameters say. */
@ASolmeRioProcessor(description = "Retrieves the changes of a Git repository.")
public class GitChangeRetriever extends RepositoryChangeRetrieverBase {

	/** The connector, set up from the parameters of the block. */
	@ASolmeRioParameterObject
	public GitRepositoryConnector connector = new GitRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getLogger());
	}
}
