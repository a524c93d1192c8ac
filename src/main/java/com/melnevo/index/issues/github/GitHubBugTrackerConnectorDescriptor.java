/*
 * Describes the GitHub issue connector. It names GitHubIssueSynchronizer as the processor to run
 * and asks for a trailing slash to be stripped from the account URL. It checks an account by
 * reading the user and repository name out of the URL and then fetching that repository from
 * GitHub with a client built from the given user name and password.
 */
package com.melnevo.index.issues.github;

import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;

import java.io.IOException;
import java.util.Optional;

import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.service.RepositoryService;
import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.lib.commons.collections.Pair;

/** Connector descriptor for the issues of a GitHub repository, whose URL the account names. */
public class GitHubBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/** Creates a new descriptor without credentials. */
	public GitHubBugTrackerConnectorDescriptor() {
		this(null);
	}

	/** Creates a new descriptor with the given credentials. */
	public GitHubBugTrackerConnectorDescriptor(AccountCredentials credentials) {
		super(EIssueTracker.GITHUB, credentials);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
		return GitHubIssueSynchronizer.class;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean shouldStripTrailingSlashFromUrl() {
		// Returning true asks for a trailing "/" to be removed from the account URL before use.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		Optional<Pair<String, String>> repositoryData = GitHubUtils.getUserAndRepositoryNameFromUrl(url);
		// A URL from which no user and repository name can be read fails validation at once,
		// before any network call.
		if (!repositoryData.isPresent()) {
			throw new ConnectorValidationException("Not a GitHub repository URL: " + url);
		}
		try {
			// The fetched repository is not used; the call only shows that the URL and credentials
			// reach it, and any IOException is rethrown below as a validation failure.
			new RepositoryService(GitHubUtils.createClient(url, username, password)).getRepository(
					RepositoryId.create(repositoryData.get().getFirst(), repositoryData.get().getSecond()));
		} catch (IOException e) {
			throw new ConnectorValidationException(e);
		}
	}
}
