package com.melnevo.index.repository.tfs;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Reads the content of the changed files of a TFS version control repository, connected as the {@link TfsRepositoryConnector}'s parameters say. */
@ASolmeRioProcessor(description = "Updates the content from a TFS version control repository.")
public class TfsContentUpdater extends RepositoryContentUpdaterBase {

	/** The connector, set up from the parameters of the block. */
	@ASolmeRioParameterObject
	public TfsRepositoryConnector connector = new TfsRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getLogger());
	}
}
