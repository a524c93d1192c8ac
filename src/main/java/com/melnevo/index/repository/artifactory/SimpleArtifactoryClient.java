package com.melnevo.index.repository.artifactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Client for the REST API of an Artifactory server: checks repositories, searches items with an AQL query and
 * downloads artifacts.
 */
public class SimpleArtifactoryClient {

	/** The base URL of the server, ending with a slash. */
	private final String url;

	/** The HTTP client that authenticates with the user's credentials. */
	private final CloseableHttpClient client;

	/** Constructor. */
	public SimpleArtifactoryClient(String url, String username, String password) {
		this.url = StringUtils.ensureEndsWith(url, "/");
		BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
		client = HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider).build();
	}

	/** Returns whether the repository exists and is readable. */
	public boolean repositoryExists(String repositoryName) throws RepositoryException {
		HttpGet request = new HttpGet(url + "api/repositories/" + repositoryName);
		try {
			return client.execute(request).getStatusLine().getStatusCode() == 200;
		} catch (IOException e) {
			throw new RepositoryException("Request to " + request.getURI() + " failed: " + e.getMessage(), e);
		} finally {
			request.releaseConnection();
		}
	}

	/**
	 * Returns the items of the repository whose name matches one of the name patterns and whose path matches one of
	 * the path patterns (wildcards <code>*</code> and <code>?</code>; no patterns match all), at most the given number
	 * (0 for all).
	 */
	public List<ItemData> findItems(String repositoryName, List<String> namePatterns, List<String> pathPatterns,
			int limit) throws RepositoryException {
		JsonObject criteria = new JsonObject();
		criteria.addProperty("repo", repositoryName);
		JsonArray conditions = new JsonArray();
		conditions.add(createMatchCondition("name", namePatterns));
		conditions.add(createMatchCondition("path", pathPatterns));
		criteria.add("$and", conditions);
		String query = "items.find(" + criteria + ").include(\"repo\",\"path\",\"name\",\"created\")";
		if (limit > 0) {
			query += ".limit(" + limit + ")";
		}
		HttpPost request = new HttpPost(url + "api/search/aql");
		request.setEntity(new StringEntity(query, ContentType.TEXT_PLAIN));
		JsonElement response = JsonParser.parseString(new String(execute(request), StandardCharsets.UTF_8));
		List<ItemData> items = new ArrayList<>();
		for (JsonElement result : response.getAsJsonObject().getAsJsonArray("results")) {
			JsonObject item = result.getAsJsonObject();
			String path = item.get("path").getAsString();
			String fullPath = item.get("name").getAsString();
			if (!".".equals(path)) {
				fullPath = path + "/" + fullPath;
			}
			items.add(new ItemData(fullPath,
					OffsetDateTime.parse(item.get("created").getAsString()).toInstant().toEpochMilli()));
		}
		return items;
	}

	/** Returns an AQL condition that the field matches one of the patterns (or anything, without patterns). */
	private static JsonObject createMatchCondition(String field, List<String> patterns) {
		JsonArray alternatives = new JsonArray();
		for (String pattern : patterns.isEmpty() ? List.of("*") : patterns) {
			JsonObject match = new JsonObject();
			match.addProperty("$match", pattern);
			JsonObject alternative = new JsonObject();
			alternative.add(field, match);
			alternatives.add(alternative);
		}
		JsonObject condition = new JsonObject();
		condition.add("$or", alternatives);
		return condition;
	}

	/** Returns the content of the artifact at the path of the repository. */
	public byte[] getArtifact(String repositoryName, String path) throws RepositoryException {
		HttpGet request;
		try {
			request = new HttpGet(url + repositoryName + "/" + path);
		} catch (IllegalArgumentException e) {
			throw new RepositoryException("Invalid artifact path " + path + ": " + e.getMessage(), e);
		}
		return execute(request);
	}

	/** Executes the request and returns the body of the response, which must be successful. */
	private byte[] execute(HttpRequestBase request) throws RepositoryException {
		try {
			HttpResponse response = client.execute(request);
			byte[] body = EntityUtils.toByteArray(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			if (status >= 300) {
				throw new RepositoryException("Request to " + request.getURI() + " failed with status " + status);
			}
			return body;
		} catch (IOException | RuntimeException e) {
			throw new RepositoryException("Request to " + request.getURI() + " failed: " + e.getMessage(), e);
		} finally {
			request.releaseConnection();
		}
	}

	/** An item (file) of a repository. */
	public static class ItemData {

		/** The path of the item in the repository. */
		private final String fullPath;

		/** The time the item was created. */
		private final long creationTimestamp;

		/** Constructor. */
		public ItemData(String fullPath, long creationTimestamp) {
			this.fullPath = fullPath;
			this.creationTimestamp = creationTimestamp;
		}

		/** Returns the path of the item in the repository. */
		public String getFullPath() {
			return fullPath;
		}

		/** Returns the time the item was created. */
		public long getCreationTimestamp() {
			return creationTimestamp;
		}
	}
}
