package com.melnevo.index.repository.git.gerrit;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Retrieves the commits and changes of a Git repository reviewed in Gerrit, connected as the {@link GerritRepositoryConnector}'s parameters say. */
@ASolmeRioProcessor(description = "Retrieves the changes of a Git repository reviewed in Gerrit.")
public class GerritChangeRetriever extends RepositoryChangeRetrieverBase {

	/** The connector, set up from the parameters of the block. */
	@ASolmeRioParameterObject
	public GerritRepositoryConnector connector = new GerritRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getLogger());
	}
}
