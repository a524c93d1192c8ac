/*
 * Opens connections to a GitHub-hosted Git repository. createConnection asks the client helper for
 * an installation token and the repository URL from the option index. It then hands both, together
 * with the connector's inherited settings, to a plain GitRepositoryConnection.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Repository connector for Git repositories hosted in GitHub.
 */
public class GitHubRepositoryConnector extends GitRepositoryConnector implements ISolmeRioParameterObject {

	/** Helper for connecting to GitHub. */
	@ASolmeRioParameterObject
	public GitHubClientHelper clientHelper = new GitHubClientHelper();

	/** {@inheritDoc} */
	@Override
	public IRepositoryConnection createConnection(ILogger connectionLogger) throws RepositoryException {
		try {
			// The installation token serves as password for the placeholder
			// user "x-access-token".
			String installationToken = clientHelper.getInstallationToken(optionIndex, RepositoryException::new);
			// Both lookups read the same option index and map their own failures to
			// RepositoryException through the passed constructor reference.
			URI url = clientHelper.getRepositoryUrl(optionIndex, RepositoryException::new);

			return new GitRepositoryConnection(connectionIdentifier, defaultBranchName, codePatternSupport,
					startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport, url,
					"x-access-token", installationToken, getWorkingDirectory(), projectId, gitInfoIndex,
					includeSubModules, subModuleRecursionDepth, getPrivateKeyOption(), connectionLogger);
		} catch (StorageException | ServiceCallException e) {
			// Storage and service failures raised while fetching the token or URL are rethrown
			// wrapped, so callers only handle RepositoryException.
			throw new RepositoryException(e);
		}
	}
}
