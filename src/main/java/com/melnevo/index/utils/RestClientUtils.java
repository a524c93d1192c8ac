package com.melnevo.index.utils;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.melnevo.index.cookies.CookieUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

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
import org.eclipse.jetty.http.HttpHeader;

/** Utilities for creating REST clients. */
public class RestClientUtils {
	/** Parameter name used for the read time out. */
	public static final String READ_TIMEOUT_PARAMETER_NAME = "read";

	/**
	 * Attribute name used to read the time out in seconds from the index configuration.
	 */
	public static final String READ_TIMEOUT_ATTRIBUTE_NAME = "timeout";

	/** Name of the authentication mode option used in configuration forms. */
	public static final String AUTHENTICATION_MODE_NAME = "Authentication Mode";

	/** Name of the parameter for the authentication mode option. */
	public static final String AUTHENTICATION_MODE_PARAMETER_NAME = "authentication";

	/** Name of the attribute for the authentication mode option. */
	public static final String AUTHENTICATION_MODE_ATTRIBUTE_NAME = "mode";

	/**
	 * Creates an instance of a {@link CookieJar} with the given static cookies.
	 */
	public static CookieJar createCookieJar(final List<Cookie> cookies) {
		// The jar is fixed: cookies from responses are dropped and only the given cookies are ever
		// sent.
		return new CookieJar() {
			@Override
			public void saveFromResponse(HttpUrl url, List<Cookie> cookie) {
				// Cookies from responses are not stored; only the given static cookies are used.
			}

			@Override
			public List<Cookie> loadForRequest(HttpUrl url) {
				// A cookie is sent when the request host equals its domain or is a subdomain of it,
				// e.g. domain "example.com" matches host "api.example.com".
				return CollectionUtils.filter(cookies, cookie -> domainMatches(url.host(), cookie.domain()));
			}
		};
	}

	/** Returns whether the host is the cookie's domain or a subdomain of it. */
	private static boolean domainMatches(String host, String domain) {
		return host.equals(domain) || host.endsWith("." + domain);
	}

	/** Converts a {@link com.melnevo.index.cookies.Cookie} object to an OkHttp cookie object. */
	public static Cookie convertToOkHttp(com.melnevo.index.cookies.Cookie cookie) {
		// Only domain, name, value and path are copied. OkHttp's Cookie.Builder rejects a missing
		// name, value or domain.
		return new Cookie.Builder().domain(cookie.getDomain()).name(cookie.getName()).value(cookie.getValue())
				.path(cookie.getPath()).build();
	}

	/**
	 * Constructs a new OkHttp client with the given {@link Cookie}s for authentication and the given defined read
	 * timeout.
	 */
	public static OkHttpClient createHttpClient(String url, String userName, String password,
			List<String> cookieStringList, int readTimeoutSeconds,
			ERestClientAuthenticationMode authenticationMode, Interceptor... interceptors)
			throws URISyntaxException {

		// Cookies are parsed against the target URL, so a malformed url throws URISyntaxException
		// here, before any client is built.
		List<com.melnevo.index.cookies.Cookie> cookies = CookieUtils.parseCookies(new URI(url), cookieStringList);
		CookieJar cookieJar = RestClientUtils.createCookieJar(CollectionUtils.map(cookies, RestClientUtils::convertToOkHttp));

		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().cookieJar(cookieJar)
				// Configure read timeout
				.readTimeout(readTimeoutSeconds, TimeUnit.SECONDS);

		// Authentication is added before the caller's interceptors, so it comes first in the
		// interceptor chain.
		addAuthenticationInterceptor(userName, password, authenticationMode, clientBuilder);

		for (Interceptor interceptor : interceptors) {
			clientBuilder.addInterceptor(interceptor);
		}

		return clientBuilder.build();
	}

	private static void addAuthenticationInterceptor(String userName, String password,
			ERestClientAuthenticationMode authenticationMode, OkHttpClient.Builder clientBuilder) {
		// BASIC_FALLBACK sends credentials with every request. The other modes answer a 401
		// challenge through the authenticator and cache the accepted scheme for later requests.
		if (authenticationMode == ERestClientAuthenticationMode.BASIC_FALLBACK) {
			clientBuilder.addInterceptor(createAuthenticatingBasicFallbackInterceptor(userName, password));
		} else {
			// The decorator fills this map and the interceptor reads it, so both must share the
			// same instance.
			Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
			Credentials credentials = new Credentials(userName, password);
			DispatchingAuthenticator authenticator = createAuthenticator(credentials, authenticationMode);
			clientBuilder.authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
					.addInterceptor(new AuthenticationCacheInterceptor(authCache));
		}
	}

	/**
	 * Interceptor that always uses basic authentication and does so preemptively, i.e. without waiting for a
	 * "WWW-Authenticate" challenge.
	 */
	public static Interceptor createAuthenticatingBasicFallbackInterceptor(String userName, String password) {
		return new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				// The header is rebuilt for every request. Example: "user" and "pw" give "Basic
				// dXNlcjpwdw==".
				String credentials = userName + ":" + password;
				String base64AuthInfo = Base64.getEncoder().encodeToString(credentials.getBytes());
				Request newRequest = chain.request().newBuilder()
						.addHeader(HttpHeader.AUTHORIZATION.toString(), "Basic " + base64AuthInfo).build();
				return chain.proceed(newRequest);
			}
		};
	}

	private static DispatchingAuthenticator createAuthenticator(Credentials credentials,
			ERestClientAuthenticationMode authenticationMode) {
		DispatchingAuthenticator.Builder authenticatorBuilder = new DispatchingAuthenticator.Builder();
		// Only BASIC and DIGEST are valid here. BASIC_FALLBACK is handled by the caller, and any
		// other mode throws.
		switch (authenticationMode) {
		case BASIC:
			authenticatorBuilder.with("basic", new BasicAuthenticator(credentials));
			break;
		case DIGEST:
			authenticatorBuilder.with("digest", new DigestAuthenticator(credentials));
			break;
		default:
			throw new IllegalArgumentException(
					"This method only supports creating authenticators in basic or digest mode");
		}
		return authenticatorBuilder.build();
	}

	/** Throws a {@link SolmeRioException} if the given response was unsuccessful. */
	public static void throwErrorOnUnsuccessfulResponse(retrofit2.Response<?> response, String target)
			throws SolmeRioException {
		if (!response.isSuccessful()) {
			String message = "An error occurred while trying to access " + target + "! HTTP Status Code "
					+ response.code();
			try {
				// If the body cannot be read, the exception still reports the target and the
				// status code, e.g. "...access X! HTTP Status Code 404".
				String errorBody = response.errorBody().string();
				message += "\nError body:\n" + errorBody;
			} catch (IOException ignored) {
				// Can't help it if the error body cannot be accessed as String.
			}
			throw new SolmeRioException(message);
		}
	}
}
