package com.melnevo.core.rest;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.melnevo.core.rest.authenticator.NtlmAuthenticator;
import com.melnevo.index.cookies.CookieUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.eclipse.jetty.http.HttpHeader;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Contains utility methods to create rest clients with different configurations
 * e.g. with custom cookies.
 */
public class RestClientUtils {

	/**
	 * Read timeout in seconds, used by get().
	 */
	private static final int READ_TIMEOUT = 180;

	public static final String READ_TIMEOUT_PARAMETER_NAME = "read";
	public static final String READ_TIMEOUT_ATTRIBUTE_NAME = "timeout";

	public static final String AUTHENTICATION_MODE_NAME = "Authentication Mode";
	public static final String AUTHENTICATION_MODE_PARAMETER_NAME = "authentication";
	public static final String AUTHENTICATION_MODE_ATTRIBUTE_NAME = "mode";

	/**
	 * Creates a cookie jar from the given cookies.
	 */
	public static CookieJar createCookieJar(List<Cookie> cookies) {
		// Cookies from responses are never stored; every request gets only the given cookies whose
		// domain matches its host.
		return new CookieJar() {
			@Override
			public void saveFromResponse(HttpUrl url, List<Cookie> cookie) {
				/* No-op, we only want to set prior cookies and don't save any */
			}

			@Override
			public List<Cookie> loadForRequest(HttpUrl url) {
				return CollectionUtils.filter(cookies, cookie -> domainMatches(url, cookie));
			}
		};
	}

	/**
	 * Returns whether the host of the given URL is the cookie's domain or a
	 * subdomain of it.
	 */
	private static boolean domainMatches(HttpUrl url, Cookie cookie) {
		// Only the domain is compared, e.g. host "a.example.com" matches domain "example.com", but
		// "badexample.com" does not because of the leading dot.
		String host = url.host();
		String domain = cookie.domain();
		return host.equals(domain) || host.endsWith("." + domain);
	}

	/**
	 * Converts a {@link com.melnevo.index.cookies.Cookie} to {@link Cookie}.
	 */
	public static Cookie convertToOkHttp(com.melnevo.index.cookies.Cookie cookie) {
		return new Cookie.Builder().domain(cookie.getDomain()).name(cookie.getName()).value(cookie.getValue())
				.path(cookie.getPath()).build();
	}

	/**
	 * Creates a {@link okhttp3.OkHttpClient} with the proper authentication
	 * settings, using the given authentication mode, and the optional cookie
	 * jar.
	 */
	private static OkHttpClient createHttpClient(String userName, String password, int readTimeoutSeconds,
			ERestClientAuthenticationMode authenticationMode, Optional<CookieJar> cookieJar, Interceptor... interceptors) {

		// Only the read timeout is set; the other timeouts keep the OkHttp defaults.
		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().readTimeout(readTimeoutSeconds,
				TimeUnit.SECONDS);

		cookieJar.ifPresent(cookies -> clientBuilder.cookieJar(cookies));
		// The authentication interceptor is added before the caller's interceptors, so it runs
		// ahead of them in the chain.
		addAuthenticationInterceptor(userName, password, authenticationMode, clientBuilder);

		for (Interceptor interceptor : interceptors) {
			clientBuilder.addInterceptor(interceptor);
		}

		return clientBuilder.build();
	}

	/**
	 * Creates a {@link okhttp3.OkHttpClient} with the proper authentication
	 * settings, using the given authentication mode and the given cookies. This
	 * does the following:
	 * <ul>
	 * <li>Parses the cookies given in an HTTP-cookie format.</li>
	 * <li>Creates a cookie jar that sends the parsed cookies with matching
	 * requests</li>
	 * <li>Authenticates to the server in the given mode with the given user</li>
	 * </ul>
	 */
	public static OkHttpClient createHttpClientWithCookies(String url, String userName, String password,
			List<String> cookieStringList, int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode,
			Interceptor... interceptors) throws URISyntaxException {
		List<com.melnevo.index.cookies.Cookie> cookies = CookieUtils.parseCookies(new URI(url), cookieStringList);

		CookieJar cookieJar = RestClientUtils.createCookieJar(CollectionUtils.map(cookies, RestClientUtils::convertToOkHttp));

		return createHttpClient(userName, password, readTimeoutSeconds, authenticationMode, Optional.of(cookieJar),
				interceptors);
	}

	/**
	 * Adds an interceptor that adds basic, digest or basic and NTLM
	 * authentication to all requests.
	 */
	private static void addAuthenticationInterceptor(String userName, String password,
			ERestClientAuthenticationMode authenticationMode, OkHttpClient.Builder clientBuilder) {
		// Any other mode throws, and a null mode fails in the switch itself.
		switch (authenticationMode) {
		case BASIC:
			clientBuilder.addInterceptor(createAuthenticatingBasicInterceptor(userName, password));
			break;
		case DIGEST:
			// Authenticators are cached per host and reused for later requests
			final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
			Credentials credentials = new Credentials(userName, password);
			Authenticator authenticator = new DigestAuthenticator(credentials);
			clientBuilder.authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
					.addInterceptor(new AuthenticationCacheInterceptor(authCache));
			break;
		case BASIC_NTLM:
			// The basic header is sent on every request, while the NTLM authenticator is called by
			// OkHttp only when the server answers with 401.
			clientBuilder.addInterceptor(createAuthenticatingBasicInterceptor(userName, password));
			clientBuilder.authenticator(new NtlmAuthenticator(userName, password));
			break;
		default:
			throw new IllegalArgumentException(
					"This method only supports creating authenticators in basic or digest mode");
		}
	}

	private static Interceptor createAuthenticatingBasicInterceptor(String userName, String password) {
		return new Interceptor() {

			@Override
			public Response intercept(Chain chain) throws IOException {
				// Pre-emptively adds the basic authentication header to every
				// request.
				String base64AuthInfo = Base64.getEncoder().encodeToString((userName + ":" + password).getBytes());
				// addHeader appends, so an Authorization header already on the request stays
				// alongside this one.
				Request newRequest = chain.request().newBuilder()
						.addHeader(HttpHeader.AUTHORIZATION.toString(), "Basic " + base64AuthInfo).build();
				return chain.proceed(newRequest);
			}
		};
	}

	private static Interceptor createUserAgentInterceptor(String userAgent) {
		return new Interceptor() {

			@Override
			public Response intercept(Chain chain) throws IOException {
				Request newRequest = chain.request().newBuilder()
						.addHeader(HttpHeader.USER_AGENT.toString(), userAgent).build();
				return chain.proceed(newRequest);
			}
		};
	}

	/**
	 * Throws a {@link SolmeRioException} if the {@link retrofit2.Response} is
	 * erroneous.
	 */
	public static void throwErrorOnUnsuccessfulResponse(retrofit2.Response<?> response, String target)
			throws SolmeRioException {
		if (!response.isSuccessful()) {
			String message = "An error occurred while trying to access " + target + "! HTTP Status Code "
					+ response.code();
			throw new SolmeRioException(appendErrorBody(response, message));
		}
	}

	/**
	 * Logs a warning with the given {@link ILogger} if the
	 * {@link retrofit2.Response} is erroneous.
	 */
	public static void logWarningOnUnsuccessfulResponse(retrofit2.Response<?> response, String message,
			ILogger logger) {
		if (!response.isSuccessful()) {
			logger.warn(appendErrorBody(response, message));
		}
	}

	private static String appendErrorBody(retrofit2.Response<?> response, String message) {
		try {
			// Reading the error body consumes it, so it can be appended only once per response.
			String errorBody = response.errorBody().string();
			message += "\nError body:\n" + errorBody;
		} catch (IOException ignored) {
			// In case we cannot read the error body, just send the message
			// without this additional information.
		}
		return message;
	}

	/**
	 * Sets up a {@link Retrofit} instance using the supplied parameters. Ensures
	 * that the URL path ends with a slash, as otherwise {@link Retrofit}s
	 * behavior is not correct.
	 */
	public static Retrofit get(String url, String userName, String password, String userAgent,
			Interceptor... interceptors) {
		if (!url.endsWith("/")) {
			url += "/";
		}

		Interceptor userAgentInterceptor = RestClientUtils.createUserAgentInterceptor(userAgent);
		// The user agent interceptor goes after the caller's interceptors, so it runs after them.
		Interceptor[] extendedInterceptors = CollectionUtils.concatenateArrays(interceptors,
				new Interceptor[] { userAgentInterceptor });

		// Clients built here always use basic plus NTLM authentication, no cookie jar and the
		// 180-second read timeout.
		OkHttpClient client = RestClientUtils.createHttpClient(userName, password, READ_TIMEOUT,
				ERestClientAuthenticationMode.BASIC_NTLM, Optional.empty(), extendedInterceptors);

		return new Retrofit.Builder().baseUrl(url).client(client).addConverterFactory(GsonConverterFactory.create())
				.build();
	}

	/**
	 * Executes the (blocking) request of a rest service call and returns the response
	 * body if the request was successful or throws an {@link IOException} in case of
	 * a failing response.
	 */
	static public <T> T execute(Call<T> serviceCall) throws IOException {
	    // This call blocks the calling thread until the response arrives or the read timeout
	    // expires.
	    retrofit2.Response<T> response = serviceCall.execute();
        if (!response.isSuccessful()) {
            throw new IOException("Service call " + serviceCall.request() + " was not successful: " +
                    response.errorBody().string());
        }
		// A successful response without content, such as 204, yields a null body.
		return response.body();
	}
}
