package com.melnevo.index.repository.artifactory;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Reads the content of the changed files of an Artifactory repository, connected as the {@link ArtifactoryRepositoryConnector}'s parameters say. */
@ASolmeRioProcessor(description = "Updates the content from an Artifactory repository.")
public class ArtifactoryContentUpdater extends RepositoryContentUpdaterBase {

	/** The connector, set up from the parameters of the block. */
	@ASolmeRioParameterObject
	public ArtifactoryRepositoryConnector connector = new ArtifactoryRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getLogger());
	}
}
