package com.melnevo.index.issues;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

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

/** Client for the JSON REST APIs of issue trackers, authenticating with user name and password (basic auth). */
public class JsonTrackerClient {

	/** The HTTP client. */
	private final CloseableHttpClient client;

	/** Constructor. */
	public JsonTrackerClient(String userName, String password) {
		BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));
		client = HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider).build();
	}

	/** Gets the JSON at the given URL with the given headers (name, value, name, value ...). */
	public JsonElement get(String url, String... headers) throws BugTrackerException {
		return execute(new HttpGet(url), headers);
	}

	/** Posts the given JSON to the given URL and returns the JSON answer. */
	public JsonElement post(String url, String json) throws BugTrackerException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		return execute(post);
	}

	/** Executes the request and parses the answer. */
	private JsonElement execute(HttpRequestBase request, String... headers) throws BugTrackerException {
		request.setHeader("Accept", "application/json");
		for (int i = 0; i + 1 < headers.length; i += 2) {
			request.setHeader(headers[i], headers[i + 1]);
		}
		try {
			HttpResponse response = client.execute(request);
			String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			int status = response.getStatusLine().getStatusCode();
			if (status >= 300) {
				throw new BugTrackerException("Request to " + request.getURI() + " failed with status " + status);
			}
			return JsonParser.parseString(body);
		} catch (IOException | RuntimeException e) {
			throw new BugTrackerException("Request to " + request.getURI() + " failed: " + e.getMessage(), e);
		} finally {
			request.releaseConnection();
		}
	}
}
