package com.melnevo.index.repository.artifactory;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Retrieves the commits and changes of an Artifactory repository, connected as the {@link ArtifactoryRepositoryConnector}'s parameters say. */
@ASolmeRioProcessor(description = "Retrieves the changes of an Artifactory repository.")
public class ArtifactoryChangeRetriever extends RepositoryChangeRetrieverBase {

	/** The connector, set up from the parameters of the block. */
	@ASolmeRioParameterObject
	public ArtifactoryRepositoryConnector connector = new ArtifactoryRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getLogger());
	}
}
