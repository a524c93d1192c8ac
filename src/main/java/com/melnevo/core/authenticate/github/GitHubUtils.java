package com.melnevo.core.authenticate.github;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;

/** Utility methods for the GitHub application, the OAuth login and the GitHub users. */
public class GitHubUtils {

	/** Name of the server option of the GitHub application. */
	public static final String APPLICATION_OPTION_NAME = "auth.github.application";

	/** The REST API of public GitHub, used where no GitHub application is configured. */
	private static final String PUBLIC_API_SERVER = "https://api.github.com/";

	/** The hosts of public GitHub. */
	private static final Set<String> PUBLIC_GITHUB_HOSTS = Set.of("github.com", "www.github.com", "api.github.com");

	/**
	 * Pattern of repository URLs, optionally with a path prefix (such as {@code /api/v3}): group 1 is the user or
	 * organization, group 2 the repository.
	 */
	private static final Pattern REPOSITORY_URL_PATTERN = Pattern
			.compile("https?://[^/]+(?:/.+)?/([^/]+)/([^/]+?)(?:\\.git)?/?");

	/** Returns the configured GitHub application, or <code>null</code> if none is configured. */
	public static GitHubApplicationDescription loadConfiguredApplication(ServerOptionIndex optionIndex)
			throws StorageException {
		GitHubApplicationDescription description = ServerOptionRegistry.getInstance()
				.getServerOption(APPLICATION_OPTION_NAME, GitHubApplicationDescription.class, optionIndex);
		if (description == null || !description.isConfigured()) {
			return null;
		}
		return description;
	}

	/**
	 * Returns the configured GitHub application. Without one, throws the exception the factory creates, or
	 * returns <code>null</code> if the factory is <code>null</code>.
	 */
	public static <E extends Exception> GitHubApplicationDescription loadConfiguredApplication(
			ServerOptionIndex optionIndex, Function<String, E> exceptionFactory) throws StorageException, E {
		GitHubApplicationDescription description = loadConfiguredApplication(optionIndex);
		if (description == null && exceptionFactory != null) {
			throw exceptionFactory.apply("No GitHub application is configured.");
		}
		return description;
	}

	/**
	 * Creates a client of the GitHub server of the given URL (public GitHub or a GitHub Enterprise server, whose API
	 * the client finds under {@code /api/v3}) that logs in with the given credentials.
	 */
	public static GitHubClient createClient(String url, String userName, String password) {
		URI uri = URI.create(url.trim());
		GitHubClient client = new GitHubClient();
		if (!PUBLIC_GITHUB_HOSTS.contains(uri.getHost())) {
			client = new GitHubClient(uri.getHost(), uri.getPort(), uri.getScheme());
		}
		client.setCredentials(userName, password);
		return client;
	}

	/** Returns the user (or organization) and the repository of a repository URL. */
	public static Optional<Pair<String, String>> getUserAndRepositoryNameFromUrl(String url) {
		Matcher matcher = REPOSITORY_URL_PATTERN.matcher(url.trim());
		if (!matcher.matches()) {
			return Optional.empty();
		}
		return Optional.of(new Pair<>(matcher.group(1), matcher.group(2)));
	}

	/** Exchanges the code of an OAuth login for an access token. */
	public static String requestAccessToken(String code, GitHubApplicationDescription description)
			throws ServiceCallException {
		HttpPost request = new HttpPost(
				StringUtils.stripSuffix(description.serverUrl.trim(), "/") + "/login/oauth/access_token");
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("client_id", description.clientId));
		parameters.add(new BasicNameValuePair("client_secret", description.clientSecret));
		parameters.add(new BasicNameValuePair("code", code));
		request.setEntity(new UrlEncodedFormEntity(parameters, java.nio.charset.StandardCharsets.UTF_8));
		JsonObject response = executeForJson(request).orElseThrow(
				() -> new ServiceCallException("GitHub refused the OAuth code"));
		JsonElement token = response.get("access_token");
		if (token == null) {
			throw new ServiceCallException("GitHub returned no access token: " + response);
		}
		return token.getAsString();
	}

	/**
	 * Returns the user who logged in with the access token: the stored user of the GitHub login, or a new one
	 * if no user of that name exists and users are created on first login of the application.
	 */
	public static Optional<User> getOrCreateAuthenticatedUser(String accessToken,
			GitHubApplicationDescription application, UserIndex userIndex)
			throws AuthenticationToolServiceException, StorageException {
		HttpGet request = new HttpGet(application.getApiServer() + "user");
		request.setHeader("Authorization", "token " + accessToken);
		JsonObject gitHubUser = executeOrFail(request, "the logged in GitHub user");
		User user = userIndex.getValue(gitHubUser.get("login").getAsString());
		if (user != null || !application.createUserOnFirstLogin) {
			return Optional.ofNullable(user);
		}
		user = createUser(gitHubUser);
		userIndex.setUser(user, null);
		return Optional.of(user);
	}

	/**
	 * Updates the user from GitHub if the user is a public member of the organization, and stores it (creating
	 * it if needed). Empty for users that are no members. GitHub is the server of the configured application.
	 */
	public static Optional<User> updateOrImportUser(String userName, NamedServer<GitHubOrganizationDescription> server,
			ServerOptionIndex optionIndex, UserIndex userIndex)
			throws AuthenticationToolServiceException, StorageException {
		GitHubApplicationDescription application = loadConfiguredApplication(optionIndex);
		String apiServer = PUBLIC_API_SERVER;
		if (application != null) {
			apiServer = application.getApiServer();
		}
		HttpGet membershipRequest = new HttpGet(
				apiServer + "orgs/" + server.getDescription().organization + "/public_members/" + userName);
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(membershipRequest)) {
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT) {
				return Optional.empty();
			}
		} catch (IOException e) {
			throw new AuthenticationToolServiceException("Reading the members of " + server.getName() + " failed", e);
		}
		User user = createUser(executeOrFail(new HttpGet(apiServer + "users/" + userName), "user " + userName));
		User existingUser = userIndex.getValue(user.getUsername());
		if (existingUser != null) {
			user.setGroupIds(existingUser.getGroupIds());
		}
		userIndex.setUser(user, null);
		return Optional.of(user);
	}

	/** Creates the user of a GitHub user object: the name is split at its last space. */
	private static User createUser(JsonObject gitHubUser) {
		String name = getString(gitHubUser, "name");
		int lastSpace = name.lastIndexOf(' ');
		String firstName = name;
		String lastName = "";
		if (lastSpace > 0) {
			firstName = name.substring(0, lastSpace);
			lastName = name.substring(lastSpace + 1);
		}
		return new User(gitHubUser.get("login").getAsString(), firstName, lastName, getString(gitHubUser, "email"),
				GitHubAuthenticator.IDENTIFIER);
	}

	/** Returns a string property of a JSON object, empty for a missing or null one. */
	private static String getString(JsonObject object, String property) {
		JsonElement value = object.get(property);
		if (value == null || value.isJsonNull()) {
			return "";
		}
		return value.getAsString();
	}

	/** Executes the request and returns the JSON object it answers with. */
	private static JsonObject executeOrFail(HttpUriRequest request, String what)
			throws AuthenticationToolServiceException {
		try {
			return executeForJson(request)
					.orElseThrow(() -> new AuthenticationToolServiceException("GitHub did not return " + what));
		} catch (ServiceCallException e) {
			throw new AuthenticationToolServiceException("Reading " + what + " from GitHub failed", e);
		}
	}

	/** Executes the request (asking for JSON); empty if GitHub answers with an error status. */
	private static Optional<JsonObject> executeForJson(HttpUriRequest request) throws ServiceCallException {
		request.setHeader("Accept", "application/json");
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(request)) {
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return Optional.empty();
			}
			return Optional.of(JsonParser.parseString(EntityUtils.toString(response.getEntity())).getAsJsonObject());
		} catch (IOException e) {
			throw new ServiceCallException("Request to GitHub failed: " + e.getMessage(), e);
		}
	}
}
