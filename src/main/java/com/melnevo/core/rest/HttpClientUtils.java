package com.melnevo.core.rest;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.function.Function;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.cookie.BasicClientCookie;

import com.melnevo.index.cookies.Cookie;
import com.melnevo.index.cookies.CookieUtils;

/** Utility methods for connections with the Apache HTTP client. */
public class HttpClientUtils {

	/** SSL context for all clients created here; <code>null</code> uses the default of the client. */
	private static SSLContext sslContext;

	/** Host name verifier for all clients created here; <code>null</code> uses the default of the client. */
	private static HostnameVerifier hostnameVerifier;

	/**
	 * Sets the SSL context and host name verifier of all clients created later, e.g. to accept all
	 * certificates when certificate validation is switched off.
	 */
	public static synchronized void overwriteSslContextAndHostnameVerifier(SSLContext context,
			HostnameVerifier verifier) {
		sslContext = context;
		hostnameVerifier = verifier;
	}

	/** Creates a client builder whose connect, request and socket timeouts are the given milliseconds. */
	public static synchronized HttpClientBuilder createHttpClientBuilder(long timeoutMillis) {
		int timeout = (int) timeoutMillis;
		RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setConnectionRequestTimeout(timeout)
				.setSocketTimeout(timeout).build();
		HttpClientBuilder builder = HttpClients.custom().useSystemProperties().setDefaultRequestConfig(config);
		if (sslContext != null) {
			builder.setSSLContext(sslContext);
		}
		if (hostnameVerifier != null) {
			builder.setSSLHostnameVerifier(hostnameVerifier);
		}
		return builder;
	}

	/**
	 * Creates a context that authenticates preemptively with basic authentication at the given server and
	 * sends the given cookies (pattern <code>(&lt;domain&gt;:)?&lt;name&gt;=&lt;value&gt;</code>).
	 */
	public static HttpClientContext getContext(String serverUrl, String username, String password,
			List<String> cookies) {
		URI uri = URI.create(serverUrl);
		HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(new AuthScope(host), new UsernamePasswordCredentials(username, password));
		BasicAuthCache authCache = new BasicAuthCache();
		authCache.put(host, new BasicScheme());

		BasicCookieStore cookieStore = new BasicCookieStore();
		for (Cookie cookie : CookieUtils.parseCookies(uri, cookies)) {
			BasicClientCookie clientCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
			clientCookie.setDomain(cookie.getDomain());
			clientCookie.setPath("/");
			cookieStore.addCookie(clientCookie);
		}

		HttpClientContext context = HttpClientContext.create();
		context.setCredentialsProvider(credentialsProvider);
		context.setAuthCache(authCache);
		context.setCookieStore(cookieStore);
		return context;
	}

	/** Executes a GET request of the given URI. */
	public static CloseableHttpResponse executeGet(CloseableHttpClient client, URI uri, HttpClientContext context)
			throws IOException {
		return client.execute(new HttpGet(uri), context);
	}

	/**
	 * Throws the exception created from a message if the status is not 200 (OK).
	 * 
	 * @param serverName
	 *            the name of the server for the message, e.g. "Jira".
	 */
	public static <E extends Exception> void checkStatusCode(StatusLine statusLine, String serverName, URI uri,
			Function<String, E> exceptionFactory) throws E {
		if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
			throw exceptionFactory.apply(serverName + " responded to " + uri + " with status "
					+ statusLine.getStatusCode() + " (" + statusLine.getReasonPhrase() + ").");
		}
	}
}
