package com.melnevo.service.webhook;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Base class for GitHub app services that use the web-hook url. The server
 * should not take a verification token and only look for requests with the
 * X-GitHub-Event, as well as the X-Hub-Signature headers, if the app
 * description configures a webhook secret.
 */
public abstract class GitHubServiceBase extends SolmeRioServiceBase {

	/**
	 * Tries to open the GitHub application description from the server options or
	 * throws an exception if no application description was provided.
	 */
	protected GitHubApplicationDescription openApplicationDescription() throws StorageException, ServiceException {
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class, null);
		return GitHubUtils.loadConfiguredApplication(optionIndex, InternalServiceException::new);
	}

}
