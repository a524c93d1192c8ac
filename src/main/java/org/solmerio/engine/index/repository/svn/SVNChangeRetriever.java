package org.solmerio.engine.index.repository.svn;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Retrieves the commits and changes of a Subversion repository, connected as the {@link SVNRepositoryConnector}'s parameters say. */
@ASolmeRioProcessor(description = "Retrieves the changes of a Subversion repository.")
public class SVNChangeRetriever extends RepositoryChangeRetrieverBase {

	/** The connector, set up from the parameters of the block. */
	@ASolmeRioParameterObject
	public SVNRepositoryConnector connector = new SVNRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getLogger());
	}
}
