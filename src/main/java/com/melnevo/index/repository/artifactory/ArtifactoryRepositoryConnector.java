/*
 * Creates connections to an Artifactory repository for archive-based code. createConnection first
 * completes the shared repositoryInfo with credentials, path suffix and credentials index, then
 * hands it, together with the connector's date range, branch and code pattern settings, to a new
 * ArtifactoryRepositoryConnection.
 */
package com.melnevo.index.repository.artifactory;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A connector for a ZIP archive hosted on Artifactory.
 */
public class ArtifactoryRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/** The repository info. */
	@ASolmeRioParameterObject
	public ArtifactoryRepositoryInfo repositoryInfo = new ArtifactoryRepositoryInfo();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection(ILogger logger) throws RepositoryException {
		// Must run before the connection is built, because the connection reads the URI,
		// credentials and path suffix from this object.
		repositoryInfo.completeInfo(getExternalCredentials(), pathSuffix, externalCredentialsIndex);

		return new ArtifactoryRepositoryConnection(connectionIdentifier, defaultBranchName, codePatternSupport,
				startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport, repositoryInfo);
	}
}
