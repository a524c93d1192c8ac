package com.melnevo.core.authenticate.github;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.melnevo.core.authenticate.index.AccessTokenIndex;

import java.io.IOException;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Client for the Github Machine-Man preview capabilities.
 */
public class GithubMachineManClient {

	/** The user name used for Git access with an installation token. */
	public static final String GIT_USERNAME = "x-access-token";

	/** Pattern to parse the {@code Link} header in the response (cf {@link #extractNextLink(HttpResponse)}). */
	private static final Pattern LINK_HEADER_PARSE_PATTERN = Pattern.compile("<(.*?)>;\\s*rel=\"(.*?)\"");

	/** The content type accepted for API responses. */
	private static final String RESPONSE_CONTENT_TYPE = "application/vnd.github.machine-man-preview+json";

	/** The description of the GitHub application. */
	private final GitHubApplicationDescription applicationDescription;

	/** The index to store installation tokens. */
	private final AccessTokenIndex accessTokenIndex;

	/** The API authoritzation header. Created lazily. */
	private String authorizationHeader;

	/** The expiry time (ms since the epoch) of the token in {@link #authorizationHeader}. */
	private long authorizationHeaderExpiry;

	/** Creates the client. */
	public GithubMachineManClient(GitHubApplicationDescription applicationDescription, AccessTokenIndex accessTokenIndex) {
		this.applicationDescription = applicationDescription;
		this.accessTokenIndex = accessTokenIndex;
	}

	/** Creates the JWT authorization header. */
	private String getAuthorizationHeader() throws ServiceCallException {
		if (authorizationHeader == null || System.currentTimeMillis() >= authorizationHeaderExpiry) {
			// The key text must hold a PEM key pair, because the object read here is cast to
			// PEMKeyPair and then split into its RSA private and public halves.
			try (PEMParser pemParser = new PEMParser(new StringReader(applicationDescription.privateKey))) {
				JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
				Object object = pemParser.readObject();
				KeyPair kp = converter.getKeyPair(((PEMKeyPair) object));
				RSAPrivateKey privateKey = (RSAPrivateKey) kp.getPrivate();
				RSAPublicKey publicKey = (RSAPublicKey) kp.getPublic();
				Algorithm algorithm = Algorithm.RSA256(publicKey, privateKey);
				// The token is issued now and expires 10 * 60 * 1000 = 600,000 ms (ten minutes)
				// later, with the app id as issuer. The header is built on first use, reused by
				// this client until it expires, and then built again.
				Date issuedAt = new Date();
				Date expiresAt = new Date(issuedAt.getTime() + 10 * 60 * 1000);
				authorizationHeader = "Bearer " + JWT.create().withIssuedAt(issuedAt)
						.withExpiresAt(expiresAt)
						.withIssuer(applicationDescription.appId).sign(algorithm);
				authorizationHeaderExpiry = expiresAt.getTime();
			} catch (IOException e) {
				throw new ServiceCallException("Failed to construct JWT for authentication: " + e.getMessage(), e);
			}
		}
		return authorizationHeader;
	}

	/** Represents the returned data structure for this GitHub app. */
	public static class App {

		private long id;

		public long getId() { return id; }
	}

	/** Calls GET /app. */
	public App getApp() throws ServiceCallException {
		// The API server value is joined to "app" without a separator, so it must end with a
		// slash.
		HttpGet request = new HttpGet(applicationDescription.getApiServer() + "app");
		request.setHeader("Authorization", getAuthorizationHeader());
		return executeAndParseRequest(request, 200, App.class);
	}

	/** Represents the account under which the installation is. */
	public static class Account {

		private String login;
	}

	/** Represents the returned data structure for a GitHub app installation. */
	public static class Installation {

		private long id;
		private Account account;

		public long getId() { return id; }
		public String getAccountName() { return account.login; }
	}

	/**
	 * Calls GET /app/installations, and follows the "next" links of GitHub's paging.
	 */
	public List<Installation> getAllInstallations() throws ServiceCallException {
		// A one-element array lets the lambda below store the next page URL, since a plain local
		// would have to be effectively final.
		String[] url = { applicationDescription.getApiServer() + "app/installations" };
		List<Installation> result = new ArrayList<>();
		// The loop ends on the first response without a "next" link, because extractNextLink
		// returns null then.
		while (url[0] != null) {
			HttpGet request = new HttpGet(url[0]);
			request.setHeader("Authorization", getAuthorizationHeader());
			// The link is taken only after the status check passes. A failing page throws and
			// discards the pages already collected.
			Installation[] installations = executeAndParseRequest(request, 200, Installation[].class, (response) -> url[0] = extractNextLink(response));
			result.addAll(Arrays.asList(installations));
		}
		return result;
	}

	/** Parse the Link header to get the paging (next) information. */
	private static String extractNextLink(HttpResponse response) {
		Header linkHeader = response.getFirstHeader("Link");
		if (linkHeader == null) {
			return null;
		}
		// For example, `<u2>; rel="next", <u5>; rel="last"` yields "u2". Splitting on commas
		// assumes the URLs contain none.
		for (String link : linkHeader.getValue().split(",")) {
			Matcher matcher = LINK_HEADER_PARSE_PATTERN.matcher(link);
			// find() is used instead of matches(), so the space left after each comma does not
			// break the match.
			if (matcher.find() && "next" .equals(matcher.group(2))) {
				return matcher.group(1);
			}
		}
		return null;
	}

	/** The repository of the installation. */
	public static class InstallationRepository {

		private String name;
		private String clone_url;

		public String getCloneUrl() { return clone_url; }
	}

	/** Returned data structure for {@link #getInstallationRepositories(long)}. */
	public static class InstallationRepositories {

		private InstallationRepository[] repositories;

		public Optional<InstallationRepository> getRepositoryByName(String name) {
			// The name must match exactly, and the first matching repository wins.
			return Arrays.stream(repositories).filter(p -> name.equals(p.name)).findFirst();
		}
	}

	/** Calls GET /installation/repositories. */
	public InstallationRepositories getInstallationRepositories(long installationId) throws ServiceCallException, StorageException {
		HttpGet request = new HttpGet(applicationDescription.getApiServer() + "installation/repositories");
		// Installation endpoints take the installation token with the "token" scheme. App
		// endpoints use the signed JWT as a Bearer header instead.
		request.setHeader("Authorization", "token " + getInstallationToken(installationId));
		return executeAndParseRequest(request, 200, InstallationRepositories.class);
	}

	/** Represents the returned data structure for an installation token. */
	private static class InstallationToken {

		private String token;
		private Date expires_at;
	}

	/**
	 * Retrieves the installation access token. Uses the {@link AccessTokenIndex} to cache the tokens. Note that the
	 * cached/fresh tokens have a validity of at least 30 minutes, cf.
	 * {@link AccessTokenIndex#getToken(String, long, IFactory)}.
	 */
	public String getInstallationToken(long installationId) throws ServiceCallException, StorageException {
		// That is 1800 seconds. A cached token is reused only while more than 30 minutes of its
		// validity remain.
		long validityInSeconds = 30 * 60;
		// The installation id is part of the key, so each installation caches its own token.
		return accessTokenIndex.getToken("github-installation-access-token:" + installationId, validityInSeconds,
				() -> requestInstallationToken(installationId));
	}

	/** Requests a new installation token from GitHub. */
	private AccessTokenIndex.AccessToken requestInstallationToken(long installationId) throws ServiceCallException {
		HttpPost request = new HttpPost(
				applicationDescription.getApiServer() + "installations/" + installationId + "/access_tokens");
		request.setHeader("Authorization", getAuthorizationHeader());
		// Token creation must answer 201; any other status, including 200, is treated as failure.
		InstallationToken installationToken = executeAndParseRequest(request, 201, InstallationToken.class);
		// expires_at becomes milliseconds since the epoch, the unit AccessToken expects.
		return new AccessTokenIndex.AccessToken(installationToken.token, installationToken.expires_at.getTime());
	}

	/** Executes the given request, checks its status and returns the parsed JSON response. */
	private static <T> T executeAndParseRequest(HttpRequestBase request, int expectedStatusCode, Class<T> expectedType) throws ServiceCallException {
		return executeAndParseRequest(request, expectedStatusCode, expectedType, null);
	}

	/**
	 * Executes the given request, checks its status and returns the parsed JSON response. If the response has been
	 * received and the response processor is given, it is called with the received response.
	 */
	private static <T> T executeAndParseRequest(HttpRequestBase request, int expectedStatusCode, Class<T> expectedType, CollectionUtils.ConsumerWithException<HttpResponse, ServiceCallException> responseProcessor)
			throws ServiceCallException {
		// The same Accept header is set on every request, replacing any earlier value.
		request.setHeader("Accept", RESPONSE_CONTENT_TYPE);
		// A new client is created per request and closed on leaving the try, so the body is read
		// inside it.
		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() != expectedStatusCode) {
				// The error body is read into the exception message to help diagnose the failed
				// call.
				String responseString = EntityUtils.toString(response.getEntity());
				throw new ServiceCallException(
						"Executing request " + request.getRequestLine() + " failed: " + response.getStatusLine()
								+ "\n" + responseString);
			}
			if (responseProcessor != null) {
				responseProcessor.accept(response);
			}
			return JsonUtils.deserializeFromJson(EntityUtils.toString(response.getEntity()), expectedType);
		} catch (IOException e) {
			throw new ServiceCallException("Http request " + request.getRequestLine() + " failed: " + e.getMessage(), e);
		} catch (ParseException e) {
			throw new ServiceCallException(
					"Parsing HTTP response from " + request.getRequestLine() + " failed: " + e.getMessage(), e);
		} catch (SolmeRioException e) {
			throw new ServiceCallException(
					"JSON deserialization of response from " + request.getRequestLine() + " failed: " + e.getMessage(),
					e);
		}
	}
}
