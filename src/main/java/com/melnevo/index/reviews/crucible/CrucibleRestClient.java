package com.melnevo.index.reviews.crucible;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.index.cookies.Cookie;
import com.melnevo.index.cookies.CookieUtils;
import com.melnevo.index.reviews.crucible.data.DetailedReviewData;
import com.melnevo.index.reviews.crucible.data.ProjectData;
import com.melnevo.index.reviews.crucible.data.ProjectDatas;
import com.melnevo.index.reviews.crucible.data.Repositories;
import com.melnevo.index.reviews.crucible.data.Repository;
import com.melnevo.index.reviews.crucible.data.ReviewData;
import com.melnevo.index.reviews.crucible.data.Reviews;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Communicates with the REST interface of Atlassian Crucible. */
public class CrucibleRestClient {

	/**
	 * Deserializes the date strings Crucible puts out, for example :
	 * "2008-11-07T14:50:00.000+0100"
	 */
	private final static class JsonDeserializerLocalDateTime implements JsonDeserializer<LocalDateTime> {
		/**
		 * The offset in the string is parsed and then dropped. "2008-11-07T14:50:00.000+0100"
		 * becomes 2008-11-07T14:50, keeping the server's wall-clock time.
		 */
		@Override
		public LocalDateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			return ZonedDateTime
					.parse(json.getAsJsonPrimitive().getAsString(),
							DateTimeFormatter.ofPattern(ISO_DATE_FORMAT_STRING))
					.toLocalDateTime();
		}
	}

	/**
	 * "ZZ" parses numeric offsets without a colon, such as "+0100".
	 */
	private static final String ISO_DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSSZZ";

	/** The Retrofit implementation of the REST API interface. */
	private final ICrucibleRestApi crucibleRestApi;

	/** The Retrofit implementation of the REST API interface without a specified object mapper. */
	private ICrucibleRestApi crucibleRestApiWithoutObjectMapper;

	/** The URL of Crucible server. */
	private final String url;

	/** The user name used to connect with the server. */
	private final String userName;

	/** The password used to connect with the server. */
	private final String password;

	/** How the client authenticates at the server. */
	private final ERestClientAuthenticationMode authenticationMode;

	/**
	 * Ctor.
	 *
	 * @param url
	 *            the server URL
	 * @param user
	 *            the user name
	 * @param password
	 *            the password
	 * @param cookieStringList
	 *            The cookies to add to every request.
	 * @param readTimeoutSeconds
	 * 			 The timeout (in seconds) used for reading data from crucible.
	 * @param authenticationMode
	 *            how the client authenticates at the server.
	 */
	public CrucibleRestClient(String url, String user, String password, List<String> cookieStringList, int readTimeoutSeconds,
			ERestClientAuthenticationMode authenticationMode) throws URISyntaxException {
		// Retrofit rejects a base URL that does not end with "/", so the slash is added when it is
		// missing.
		this.url = StringUtils.ensureEndsWith(url, "/");
		this.userName = user;
		this.password = password;
		this.authenticationMode = authenticationMode;
		this.crucibleRestApi = createCrucibleRestApi(cookieStringList, readTimeoutSeconds);
		// This second API has no converter, so its calls return the raw ResponseBody. getProjects
		// can then inspect the text before parsing it.
		this.crucibleRestApiWithoutObjectMapper = createCrucibleRestApiWithoutObjectMapper(cookieStringList, readTimeoutSeconds);
	}

	/**
	 * Returns all reviews in the CRUCIBLE system.
	 *
	 * @throws SolmeRioException if an error occurs during retrieval.
	 */
	public List<ReviewData> fetchAllReviews() throws SolmeRioException {
		try {
			Response<Reviews> response = crucibleRestApi.fetchReviews(EReviewFilterOption.ALL_REVIEWS).execute();
			throwErrorOnUnsuccessfulResponse(response);
			// body() is read only after the status check, because a failed response has no
			// converted body.
			return response.body().getReviewData();
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Returns a detailed review of given ID in the CRUCIBLE system.
	 *
	 * @param id
	 *            the review ID to fetch.
	 * @throws SolmeRioException
	 *             if an error occurs during retrieval.
	 */
	public DetailedReviewData fetchDetailedReview(String id) throws SolmeRioException {
		try {
			Response<DetailedReviewData> response = crucibleRestApi.fetchDetailedReview(id).execute();
			throwErrorOnUnsuccessfulResponse(response);
			return response.body();
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Returns all reviews that are modified after the given time stamp.
	 *
	 * @param modifiedAfter
	 *            date / time parameter.
	 * @param project
	 *            filter for a specific Crucible project
	 * @throws SolmeRioException
	 *             if an error occurs during retrieval.
	 */
	public List<ReviewData> fetchReviewsModifiedAfter(LocalDateTime modifiedAfter, String project) throws SolmeRioException {
		try {
			Response<Reviews> response = crucibleRestApi
					.fetchReviewsModifiedAfter(convertToEpochMillis(modifiedAfter), project).execute();
			throwErrorOnUnsuccessfulResponse(response);
			return response.body().getReviewData();
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}


	/**
	 * Returns all reviews that are modified after the given time stamp.
	 *
	 * @param modifiedAfter
	 *            date / time parameter
	 * @throws SolmeRioException
	 *             if an error occurs during retrieval.
	 */
	public List<ReviewData> fetchReviewsModifiedAfter(LocalDateTime modifiedAfter) throws SolmeRioException {
		// An empty project string is passed as the filter value.
		return fetchReviewsModifiedAfter(modifiedAfter, "");
	}

	/**
	 * Returns all reviews that are modified between the given time stamps.
	 *
	 * @param modifiedAfter
	 *            date / time parameter.
	 * @param modifiedBefore
	 *            date / time parameter.
	 * @param project
	 *            filter for a specific Crucible project
	 * @throws SolmeRioException
	 *             if an error occurs during retrieval.
	 */
	public List<ReviewData> fetchReviewsModifiedBetween(LocalDateTime modifiedAfter, LocalDateTime modifiedBefore, String project) throws SolmeRioException {
		try {
			Response<Reviews> response = crucibleRestApi
					.fetchReviewsModifiedBetween(
							convertToEpochMillis(modifiedAfter), convertToEpochMillis(modifiedBefore), project)
					.execute();
			throwErrorOnUnsuccessfulResponse(response);
			return response.body().getReviewData();
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/** Returns the repositories known to Crucible, keyed by their name. */
	public HashMap<String, Repository> fetchRepositoryMapping() throws SolmeRioException {
		try {
			Response<Repositories> response = crucibleRestApi.fetchRepositories().execute();
			throwErrorOnUnsuccessfulResponse(response);
			Repositories repositories = response.body();
			// Collectors.toMap throws IllegalStateException if two repositories share a name. The
			// result is copied into a HashMap so callers get that concrete type.
			return new HashMap<>(
					repositories.getRepository().stream()
							.collect(Collectors.toMap(Repository::getName, Function.identity())));
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Returns all reviews that are modified between the given time stamps.
	 *
	 * @param modifiedAfter
	 *            date / time parameter.
	 * @param modifiedBefore
	 *            date / time parameter.
	 * @throws SolmeRioException
	 *             if an error occurs during retrieval.
	 */
	public List<ReviewData> fetchReviewsModifiedBetween(LocalDateTime modifiedAfter, LocalDateTime modifiedBefore)
			throws SolmeRioException {
		return fetchReviewsModifiedBetween(modifiedAfter, modifiedBefore, "");
	}

	/**
	 * Returns the keys of all projects registered in Crucible.
	 *
	 * @return a list of project keys
	 */
	public List<String> getProjects() throws ConnectorValidationException {
		try {
			// The body is read as plain text so a non-JSON reply can go into the error message
			// instead of failing inside a converter.
			Response<ResponseBody> response = crucibleRestApiWithoutObjectMapper.getProjects().execute();
			if (!response.isSuccessful()) {
				throw new ConnectorValidationException(
						"Could not connect to review API! HTTP Status Code " + response.code());
			}
			String body = response.body().string();
			if (!JsonUtils.isValidJson(body)) {
				throw new ConnectorValidationException(
						"Could not connect to review API! The following response was returned trying to fetch all " +
								"projects:\n" + body);
			}

			// Uses the same date handling as the main API, so LocalDateTime fields in project data
			// parse the same way.
			Gson gson = createDateParsingGson();

			ProjectDatas projects = gson.fromJson(body, ProjectDatas.class);
			return CollectionUtils.map(projects.getProjectData(), ProjectData::getKey);
		} catch (IOException e) {
			throw new ConnectorValidationException(e);
		}

	}

	/**
	 * Fetches the user info of the configured user, to check that the server accepts the credentials.
	 */
	public void attemptToLogin() throws ConnectorValidationException {
		try {
			Response<ResponseBody> response = crucibleRestApiWithoutObjectMapper.attemptToLogin(userName).execute();
			if (!response.isSuccessful()) {
				throw new ConnectorValidationException(
						"Could not log in to review API as " + userName + "! HTTP Status Code " + response.code());
			}
		} catch (IOException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * The error body is added on a best-effort basis. If reading it fails, the exception still
	 * carries the status code.
	 */
	private static void throwErrorOnUnsuccessfulResponse(Response<?> response) throws SolmeRioException {
		if (!response.isSuccessful()) {
			String message = "An error occurred while trying to access reviews! HTTP Status Code "
					+ response.code();
			try {
				String errorBody = response.errorBody().string();
				message += "\nError body:\n" + errorBody;
			} catch (IOException e) {}
			throw new SolmeRioException(message);
		}
	}

	/**
	 * Creates an instance of the Crucible API that can be used to communicate with the server.
	 */
	private ICrucibleRestApi createCrucibleRestApi(List<String> cookieStringList, int readTimeoutSeconds) throws URISyntaxException {
		OkHttpClient client = createHttpClient(cookieStringList, readTimeoutSeconds);

		Gson gson = createDateParsingGson();

		Retrofit retrofit = new Retrofit.Builder().baseUrl(url).client(client)
				.addConverterFactory(GsonConverterFactory.create(gson)).build();

		return retrofit.create(ICrucibleRestApi.class);
	}

	/**
	 * Creates an instance of the Crucible API that can be used to fetch data from the server without using a specified
	 * generic mapper (e.g. gson). This can be useful when fetching string data.
	 */
	private ICrucibleRestApi createCrucibleRestApiWithoutObjectMapper(List<String> cookieStringList, int readTimeoutSeconds) throws URISyntaxException {
		OkHttpClient client = createHttpClient(cookieStringList, readTimeoutSeconds);

		Retrofit retrofit = new Retrofit.Builder().baseUrl(url).client(client).build();

		return retrofit.create(ICrucibleRestApi.class);
	}

	/**
	 * Creates a HttpClient for use by Retrofit that handles authentication.
	 */
	private OkHttpClient createHttpClient(List<String> cookieStringList, int readTimeoutSeconds) throws URISyntaxException {
		return RestClientUtils.createHttpClientWithCookies(url, userName, password, cookieStringList, readTimeoutSeconds,
				authenticationMode);
	}

	/** Creates a cookie jar that will add the given cookies to all requests */
	private static CookieJar createCookieJar(List<okhttp3.Cookie> cookies) {
		return new CookieJar() {

			// Cookies sent by the server are discarded, so every request carries only the
			// configured cookies.
			@Override
			public void saveFromResponse(HttpUrl url, List<okhttp3.Cookie> cookie) {
				/* will not save cookies from responses on purpose */
			}

			@Override
			public List<okhttp3.Cookie> loadForRequest(HttpUrl url) {
				// A cookie is sent to its domain and its subdomains: one with domain "example.com" is
				// sent to "crucible.example.com".
				return CollectionUtils.filter(cookies, cookie -> url.host().equals(cookie.domain())
						|| url.host().endsWith("." + cookie.domain()));
			}

		};
	}

	private static okhttp3.Cookie convertToOkHttp(Cookie cookie) {
		return new okhttp3.Cookie.Builder().domain(cookie.getDomain()).name(cookie.getName())
				.value(cookie.getValue()).path(cookie.getPath()).build();
	}

	/**
	 * The LocalDateTime is interpreted in the JVM's default zone. The same value therefore yields
	 * different epoch millis on machines with different zones.
	 */
	private static long convertToEpochMillis(LocalDateTime fromTimestamp) {
		return fromTimestamp.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private static Gson createDateParsingGson() {
		// Lenient mode lets Gson accept slightly malformed JSON instead of rejecting it.
		return new GsonBuilder().registerTypeAdapter(LocalDateTime.class, new JsonDeserializerLocalDateTime())
				.setLenient().create();
	}

	/**
	 * Creates a HTTP-interceptor that manually adds the Authorization header to the http requests.
	 */
	private Interceptor createAuthenticatingInterceptor() {
		Interceptor interceptor = new Interceptor() {
			@Override
			public okhttp3.Response intercept(Chain chain) throws IOException {
				// The credentials are encoded again on every request. getBytes uses the platform
				// default charset.
				String base64AuthInfo = Base64.getEncoder()
						.encodeToString((userName + ":" + password).getBytes());
				Request newRequest = chain.request().newBuilder()
						.addHeader("Authorization", "Basic " + base64AuthInfo).build();
				return chain.proceed(newRequest);
			}
		};
		return interceptor;
	}
}
