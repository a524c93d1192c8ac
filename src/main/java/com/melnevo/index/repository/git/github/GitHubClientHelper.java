package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.function.Function;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.net.UrlUtils;
import org.eclipse.egit.github.core.client.GitHubClient;

/** Helper class for initializing connections to GitHub. */
public class GitHubClientHelper implements ISolmeRioParameterObject {

	/**
	 * These three fields are set either by the SolmeRio parameter mechanism or by the constructor.
	 */
	@ASolmeRioFieldParameter(parameter = "github-repository", attribute = "name")
	public String repositoryName;

	@ASolmeRioFieldParameter(parameter = GitHubInstallationIndex.NAME, attribute = "r-global")
	public GitHubInstallationIndex installationIndex;

	@ASolmeRioFieldParameter(parameter = "access-tokens", attribute = "rw-global")
	public AccessTokenIndex accessTokenIndex;

	/**
	 * Filled lazily by ensureInitialized and unset until then.
	 */
	private GitHubApplicationDescription applicationDescription;

	private GithubMachineManClient machineManClient;

	private long installationId;

	/** Used for interface description to we need a non-arg constructor. */
	public GitHubClientHelper() {
		// Used for interface description
	}

	/**
	 * Set only after every step of ensureInitialized has succeeded, so a failed initialization is
	 * retried on the next call.
	 */
	private boolean initialized = false;

	/** Creates a helper for the given repository and indexes. */
	public GitHubClientHelper(String repositoryName, GitHubInstallationIndex installationIndex, AccessTokenIndex accessTokenIndex) {
		this.repositoryName = repositoryName;
		this.installationIndex = installationIndex;
		this.accessTokenIndex = accessTokenIndex;
	}

	/**
	 * Returns an installation token allowing access to the repository.
	 */
	public <X extends Exception> String getInstallationToken(ServerOptionIndex optionIndex,
			Function<String, X> exceptionFactory) throws X, StorageException, ServiceCallException {
		ensureInitialized(optionIndex, exceptionFactory);
		// A token is requested from the client on every call and is not cached here.
		return machineManClient.getInstallationToken(installationId);
	}

	private <X extends Exception> void ensureInitialized(ServerOptionIndex optionIndex,
			Function<String, X> exceptionFactory) throws X, StorageException {
		if (initialized) {
			return;
		}
		// Order matters: the client is built from the loaded application, and the repository name
		// is validated before any installation lookup.
		applicationDescription = GitHubUtils.loadConfiguredApplication(optionIndex, exceptionFactory);
		String organizationOrUser = splitRepositoryName(repositoryName, exceptionFactory).getFirst();
		machineManClient = new GithubMachineManClient(applicationDescription, accessTokenIndex);
		// The installation is found by the owner part of "owner/repo", e.g. "org/repo" gives
		// "org". No stored installation throws the caller's exception type.
		installationId = installationIndex.getInstallationForOrganization(organizationOrUser)
				.orElseThrow(
						() -> exceptionFactory.apply("No installation found for organization or user " + organizationOrUser));
		initialized = true;
	}

	/**
	 * Splits up the given repository name into the organization or user and the repository name.
	 *
	 * @param exceptionFactory For failure during path resolving.
	 * @throws X if repositoryName does not contain a slash
	 */
	public static <X extends Exception> Pair<String, String> splitRepositoryName(String repositoryName,
			Function<String, X> exceptionFactory) throws X {
		// The limit of 2 splits only at the first slash, so "org/repo/x" gives ("org", "repo/x").
		// A name without a slash, including "", yields one part and throws.
		String[] parts = repositoryName.split("/", 2);
		if (parts.length < 2) {
			throw exceptionFactory.apply("Invalid repository name. Expected name to contain a slash!");
		}
		return Pair.createPair(parts[0], parts[1]);
	}

	/**
	 * Creates a new {@link GitHubClient} connected to GitHub with the correct Url.
	 *
	 * @param exceptionFactory For failure during path resolving.
	 */
	public <X extends Exception> GitHubClient createGitHubClient(ServerOptionIndex optionIndex,
			Function<String, X> exceptionFactory) throws X, StorageException, ServiceCallException {
		ensureInitialized(optionIndex, exceptionFactory);
		// getInstallationToken below calls ensureInitialized again, which then returns at once.
		GitHubClient client = createGitHubClient(applicationDescription, exceptionFactory);
		client.setOAuth2Token(getInstallationToken(optionIndex, exceptionFactory));
		return client;
	}

	/**
	 * Creates a new {@link GitHubClient} connected to GitHub with the correct Url.
	 *
	 * @param exceptionFactory For failure during path resolving.
	 */
	public static <X extends Exception> GitHubClient createGitHubClient(
			GitHubApplicationDescription applicationDescription, Function<String, X> exceptionFactory) throws X {
		// Public GitHub uses the library's default host. Otherwise host, port and protocol come
		// from serverUrl. URL.getPort returns -1 when the URL gives no port, and that value is
		// passed on.
		if (applicationDescription.isPublicGitHub()) {
			return new GitHubClient();
		}
		try {
			URL url = new URL(applicationDescription.serverUrl);
			return new GitHubClient(url.getHost(), url.getPort(), url.getProtocol());
		} catch (MalformedURLException e) {
			// Only the message of the MalformedURLException is carried into the caller's exception
			// type.
			throw exceptionFactory
					.apply("Invalid GitHub url " + applicationDescription.serverUrl + ": " + e.getMessage());
		}
	}

	/**
	 * Returns the clone Url of the previously configured repository.
	 *
	 * @param exceptionFactory For failure during URL parsing or repository lookup.
	 */
	public <X extends Exception> URI getRepositoryUrl(ServerOptionIndex optionIndex,
			Function<String, X> exceptionFactory) throws X, StorageException, ServiceCallException {
		ensureInitialized(optionIndex, exceptionFactory);
		// The repository is looked up by the part after the first slash, among the repositories
		// the installation can access.
		String name = splitRepositoryName(repositoryName, exceptionFactory).getSecond();
		try {
			GithubMachineManClient.InstallationRepository repository = machineManClient.getInstallationRepositories(installationId)
					.getRepositoryByName(name)
					.orElseThrow(() -> exceptionFactory.apply("Repository " + repositoryName
							+ " not found. This either does not exist or the installation is not allowed to access the " +
							"repository."));
			return UrlUtils.convertUriFromUrl(repository.getCloneUrl());
		} catch (URISyntaxException e) {
			// A clone URL that cannot be converted to a URI is reported through the caller's
			// exception type.
			throw exceptionFactory.apply("Could not create repository URI: " + e.getMessage());
		}
	}
}
