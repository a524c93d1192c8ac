/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.tfs.core.clients.commonstructure.CommonStructureClient;
import com.microsoft.tfs.core.clients.team.TeamService;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.webservices.IIdentityManagementService2;
import com.microsoft.tfs.core.clients.webservices.IdentityManagementService;
import com.microsoft.tfs.core.config.ConnectionInstanceData;
import com.microsoft.tfs.core.config.DefaultConnectionAdvisor;
import com.microsoft.tfs.core.httpclient.HttpClient;
import com.microsoft.tfs.core.httpclient.ProxyHost;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;

/**
 * Connection to a team project collection: sends the requests of its clients to the REST API below the collection
 * URL, with the credentials (basic authentication), proxy, user agent and connect timeout that the advisor's HTTP
 * client factory configures.
 */
public class TFSTeamProjectCollection {

	/** The version of the REST API requested. */
	private static final String API_VERSION = "1.0";

	/** The collection URL as given. */
	private final URI serverUri;

	/** The collection URL, ending with a slash. */
	private final URI baseUri;

	/** The value of the authorization header; null for none. */
	private final String authorization;

	/** The user agent; null for the default. */
	private final Object userAgent;

	/** The client sending the requests. */
	private final java.net.http.HttpClient client;

	/** Constructor. */
	public TFSTeamProjectCollection(URI serverUri, UsernamePasswordCredentials credentials,
			DefaultConnectionAdvisor advisor) {
		this.serverUri = serverUri;
		String uri = serverUri.toString();
		if (!uri.endsWith("/")) {
			uri += "/";
		}
		baseUri = URI.create(uri);
		if (credentials == null) {
			authorization = null;
		} else {
			authorization = "Basic " + Base64.getEncoder().encodeToString(
					(credentials.getUsername() + ":" + credentials.getPassword()).getBytes(StandardCharsets.UTF_8));
		}

		ConnectionInstanceData instanceData = new ConnectionInstanceData(serverUri, credentials);
		HttpClient settings = advisor.getHTTPClientFactory(instanceData).newHTTPClient(instanceData);
		userAgent = settings.getParams().getParameter("http.useragent");
		java.net.http.HttpClient.Builder builder = java.net.http.HttpClient.newBuilder()
				.followRedirects(java.net.http.HttpClient.Redirect.NORMAL);
		int connectionTimeout = settings.getHttpConnectionManager().getParams().getConnectionTimeout();
		if (connectionTimeout > 0) {
			builder.connectTimeout(Duration.ofMillis(connectionTimeout));
		}
		ProxyHost proxy = settings.getHostConfiguration().getProxyHost();
		if (proxy != null) {
			builder.proxy(ProxySelector.of(new InetSocketAddress(proxy.getHostName(), proxy.getPort())));
		}
		client = builder.build();
	}

	/** Returns the configuration server; the stand-in talks to the collection alone. */
	public TFSTeamProjectCollection getConfigurationServer() {
		return this;
	}

	/** Closes the connection; requests hold no connection open. */
	public void close() {
		// each request is complete when it returns
	}

	/** Ensures the credentials are accepted, by asking the server for the data of the connection. */
	public void ensureAuthenticated() {
		if (getJson("_apis/connectionData") == null) {
			throw new TfsUnavailableException("No TFS collection at " + baseUri);
		}
	}

	/** Returns the collection URL. */
	public URI getBaseURI() {
		return serverUri;
	}

	/** Returns the version control client. */
	public VersionControlClient getVersionControlClient() {
		return new VersionControlClient(this);
	}

	/** Returns the common structure client. */
	public CommonStructureClient getCommonStructureClient() {
		return new CommonStructureClient();
	}

	/** Returns the client of the given type (team or identity service). */
	public Object getClient(Class<?> clientType) {
		if (clientType == IIdentityManagementService2.class) {
			return new IdentityManagementService(this);
		}
		if (clientType == TeamService.class) {
			return new TeamService();
		}
		throw new IllegalArgumentException("No client of type " + clientType.getName());
	}

	/**
	 * Sends a GET request to the REST resource (relative to the collection) with the parameters (name and value in
	 * turn; parameters with a null value are left out) and returns the JSON answer, or null if the resource does not
	 * exist.
	 */
	public JsonObject getJson(String resource, String... parameters) {
		byte[] body = get(resource, "application/json", parameters);
		if (body == null) {
			return null;
		}
		return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/**
	 * Sends a GET request to the REST resource (relative to the collection) with the parameters and returns the raw
	 * answer, or null if the resource does not exist.
	 */
	public byte[] getContent(String resource, String... parameters) {
		return get(resource, "application/octet-stream", parameters);
	}

	/** Sends a GET request; returns the body, or null for status 404. */
	private byte[] get(String resource, String accept, String... parameters) {
		StringBuilder uri = new StringBuilder(baseUri.toString()).append(resource).append("?api-version=")
				.append(API_VERSION);
		for (int i = 0; i + 1 < parameters.length; i += 2) {
			if (parameters[i + 1] != null) {
				uri.append('&').append(URLEncoder.encode(parameters[i], StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
			}
		}
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(uri.toString())).header("Accept", accept);
		if (authorization != null) {
			request.header("Authorization", authorization);
		}
		if (userAgent != null) {
			request.header("User-Agent", userAgent.toString());
		}
		HttpResponse<byte[]> response;
		try {
			response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		} catch (IOException e) {
			throw new TfsUnavailableException("TFS server " + baseUri + " not reachable: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new TfsUnavailableException("Interrupted while waiting for " + uri, e);
		}
		if (response.statusCode() == 404) {
			return null;
		}
		if (response.statusCode() == 401 || response.statusCode() == 403) {
			throw new TfsUnavailableException("TFS server " + baseUri + " refused the credentials (HTTP "
					+ response.statusCode() + ")");
		}
		if (response.statusCode() >= 300) {
			throw new TfsUnavailableException("Request " + uri + " failed with HTTP " + response.statusCode() + ": "
					+ new String(response.body(), StandardCharsets.UTF_8));
		}
		return response.body();
	}
}
