package com.melnevo.index.repository.git.gerrit;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.index.repository.git.gerrit.data.ProjectInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.logging.NoOpLogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Client for the REST API of a Gerrit server ({@link IGerritRestApi}). Gerrit prefixes its JSON responses with
 * <code>)]}'</code>, which the client strips before parsing.
 */
public class GerritRestClient {

	/** The prefix of Gerrit's JSON responses. */
	private static final String JSON_PREFIX = ")]}'";

	/** The API. */
	private final IGerritRestApi api;

	/** The URL of the server. */
	private final String url;

	/** The logger. */
	private final ILogger logger;

	/** Constructor. */
	public GerritRestClient(String url, String userName, String password, List<String> cookies,
			int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode) throws URISyntaxException {
		this(url, userName, password, cookies, readTimeoutSeconds, authenticationMode, new NoOpLogger());
	}

	/** Constructor. */
	public GerritRestClient(String url, String userName, String password, List<String> cookies,
			int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode, ILogger logger)
			throws URISyntaxException {
		this.url = StringUtils.ensureEndsWith(url, "/");
		this.logger = logger;
		api = new Retrofit.Builder().baseUrl(this.url)
				.client(RestClientUtils.createHttpClientWithCookies(this.url, userName, password, cookies,
						readTimeoutSeconds, authenticationMode, GerritRestClient::stripJsonPrefix))
				.addConverterFactory(GsonConverterFactory.create()).build().create(IGerritRestApi.class);
	}

	/** Removes Gerrit's prefix from the JSON body of a response. */
	private static Response stripJsonPrefix(Interceptor.Chain chain) throws IOException {
		Response response = chain.proceed(chain.request());
		ResponseBody body = response.body();
		if (body == null) {
			return response;
		}
		MediaType contentType = body.contentType();
		String text = body.string();
		if (text.startsWith(JSON_PREFIX)) {
			text = text.substring(JSON_PREFIX.length());
		}
		return response.newBuilder().body(ResponseBody.create(contentType, text)).build();
	}

	/** Returns the projects of the server; the connector validation is its only user. */
	public Collection<ProjectInfo> getProjects() throws ConnectorValidationException {
		try {
			retrofit2.Response<ResponseBody> response = api.getProjects().execute();
			RestClientUtils.throwErrorOnUnsuccessfulResponse(response, url);
			Map<String, ProjectInfo> projectsByName = new Gson().fromJson(response.body().string(),
					new TypeToken<Map<String, ProjectInfo>>() {
						// type of the projects by name
					}.getType());
			return projectsByName.values();
		} catch (IOException | SolmeRioException e) {
			throw new ConnectorValidationException("Could not read the projects of " + url + ": " + e.getMessage(), e);
		}
	}

	/** Uploads the review of the commit of the change. */
	public void uploadReview(String changeId, String commitHash, ReviewInput review) throws SolmeRioException {
		try {
			retrofit2.Response<?> response = api.uploadReview(changeId, commitHash, review).execute();
			RestClientUtils.throwErrorOnUnsuccessfulResponse(response, url);
			logger.debug("Uploaded review of " + commitHash + " to change " + changeId);
		} catch (IOException e) {
			throw new SolmeRioException("Could not upload the review to " + url + ": " + e.getMessage(), e);
		}
	}
}
