package org.solmerio.engine.service.shared.client;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.FormBodyPartBuilder;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Client utility methods for service calls. */
public class ServiceClientUtils {

	/** Message for when the HTTP client cannot be closed. */
	public static final String PROBLEM_CLOSING_HTTP_CLIENT_MESSAGE = "Problem closing HTTP client";

	/** Interceptor to be used in tests. */
	private static IRequestExecutionInterceptor interceptor;

	/** Creates a Multi-part framed entity from a parameter name and a list of files. */
	public static HttpEntity createMultiPartEntity(String parameterName, List<File> files) {
		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
		for (File file : files) {
			FormBodyPart bodyPart = FormBodyPartBuilder
					.create(parameterName, new FileBody(file, ContentType.APPLICATION_OCTET_STREAM)).build();
			multipartEntityBuilder.addPart(bodyPart);
		}

		return multipartEntityBuilder.build();
	}

	/** Simple GET call to service with the given options */
	@SuppressWarnings("resource")
	public static <T> T simpleGetCall(String serviceName,
			Class<T> resultClass, String projectName,
			ServerDetails serverDetails, Pair<?, ?>... options)
			throws ServiceCallException {

		try (CloseableHttpClient httpClient = ServiceClientUtils
				.getHttpClient(serverDetails)) {

			ListMap<String, String> optsNew = null;
			if (options.length > 0) {
				optsNew = new ListMap<>();
				for (Pair<?, ?> option : options) {
					optsNew.add(option.getFirst().toString(), option
							.getSecond().toString());
				}
			}

			StringBuffer url = new StringBuffer(getServiceUrl(serverDetails,
					projectName, serviceName)).append(ServiceClientUtils
					.createOptionString(optsNew));
			HttpGet get = new HttpGet(url.toString());

			return executeRequest(httpClient, get, resultClass);
		} catch (IOException e) {
			throw new ServiceCallException(PROBLEM_CLOSING_HTTP_CLIENT_MESSAGE,
					e);
		}
	}

	/**
	 * GET call to service using a uniform path and an arbitrary number of
	 * options, each of which is passed with the value "true".
	 */
	public static <T> T uniformPathGetCall(String serviceName,
			Class<T> resultClass, String uniformPath, String projectName,
			ServerDetails serverDetails, String... options)
			throws ServiceCallException {

		ListMap<String, String> optsNew = null;
		if (options.length > 0) {
			optsNew = new ListMap<>();

			for (String option : options) {
				optsNew.add(option, "true");
			}
		}

		return uniformPathGetCall(serviceName, resultClass, uniformPath,
				projectName, serverDetails, optsNew);
	}

	/**
	 * GET call to service using a uniform path as needed in a list map
	 * structure.
	 */
	@SuppressWarnings("resource")
	public static <T> T uniformPathGetCall(String serviceName,
			Class<T> resultClass, String uniformPath, String projectName,
			ServerDetails serverDetails, ListMap<String, String> options)
			throws ServiceCallException {
		try (CloseableHttpClient httpClient = ServiceClientUtils
				.getHttpClient(serverDetails)) {

			StringBuffer urlBuffer = new StringBuffer(getServiceUrl(
					serverDetails, projectName, serviceName))
					.append(encodeUniformPath(uniformPath)).append(
							createOptionString(options));

			HttpGet get = new HttpGet(urlBuffer.toString());

			return executeRequest(httpClient, get, resultClass);
		} catch (IOException e) {
			throw new ServiceCallException(PROBLEM_CLOSING_HTTP_CLIENT_MESSAGE,
					e);
		}
	}

	/** Create a list map containing the given parameters and values. */
	public static ListMap<String, String> createOptionListMap(
			String... parametersAndValues) {
		// Check for parity
		CCSMAssert.isTrue(parametersAndValues.length % 2 == 0,
				"Expecting even number of arguments.");
		ListMap<String, String> options = new ListMap<>();
		for (int i = 0; i < parametersAndValues.length; i += 2) {
			options.add(parametersAndValues[i],
					parametersAndValues[i + 1]);
		}
		return options;
	}

	/** Create the query part of the HTTP query for a list of parameters. */
	public static String createOptionString(String... parametersAndValues) {
		return createOptionString(createOptionListMap(parametersAndValues));
	}

	/** Create the query part of the HTTP query for a list of parameters. */
	public static String createOptionString(ListMap<String, String> options) {
		StringBuilder sb = new StringBuilder();
		if (options == null) {
			return sb.toString();
		}

		String separator = "?";
		for (String option : options.getKeys()) {
			@SuppressWarnings("unchecked")
			List<String> values = (List) options.getCollection(option);
			// For each option, we allow multiple values.
			for (String value : values) {
				value = ServiceUtils.encodeURL(value);
				sb.append(separator).append(option).append('=')
						.append(value);
				separator = "&";
			}
		}

		return sb.toString();
	}

	/** DELETE call to service using a uniform path */
	@SuppressWarnings("resource")
	public static <T> T uniformPathDeleteCall(String serviceName,
			Class<T> resultClass, String uniformPath, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		HttpDelete deletRequest = new HttpDelete(getServiceUrl(serverDetails,
				projectName, serviceName)
				+ uniformPath);
		try (CloseableHttpClient httpClient = ServiceClientUtils
				.getHttpClient(serverDetails)) {
			return executeRequest(httpClient, deletRequest, resultClass);
		} catch (IOException e) {
			throw new ServiceCallException(PROBLEM_CLOSING_HTTP_CLIENT_MESSAGE,
					e);
		}

	}

	/**
	 * Returns http client, that uses the default SSL context to validate certificates. Also sets given
	 * username and password for preemptive authentication scheme.
	 */
	public static CloseableHttpClient getHttpClient(ServerDetails serverDetails)
			throws ServiceCallException {
		try {
			SSLContext sslContext = SSLContext.getDefault();
			SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
					sslContext);

			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

			credentialsProvider.setCredentials(
					AuthScope.ANY,
					new UsernamePasswordCredentials(serverDetails.getUsername(),
							serverDetails.getPassword()));

			RequestConfig.Builder requestBuilder = RequestConfig.custom();
			int timeoutMilliseconds = serverDetails.getTimeoutSeconds() * 1000;
			requestBuilder = requestBuilder
					.setConnectTimeout(timeoutMilliseconds);
			requestBuilder = requestBuilder
					.setSocketTimeout(timeoutMilliseconds);
			requestBuilder = requestBuilder
					.setConnectionRequestTimeout(timeoutMilliseconds);

			// Create an unclosed client to return, so it can be used by the caller.
			@SuppressWarnings("resource")
			CloseableHttpClient httpClient = HttpClients
					.custom().setSSLSocketFactory(sslSocketFactory)
					.setDefaultRequestConfig(requestBuilder.build())
					.setDefaultCredentialsProvider(credentialsProvider).build();
			return httpClient;
		} catch (NoSuchAlgorithmException e) {
			throw new ServiceCallException("Error creating HTTP client: "
					+ e.getMessage(), e);
		}
	}

	/** Returns URL to given service for given project. */
	public static String getServiceUrl(ServerDetails serverDetails,
			String projectName, String serviceName) {
		String url = serverDetails.getUrl();
		url = ServiceUtils.padSlash(url);
		if (projectName != null) {
			url += "p/" + projectName + "/";
		}
		url = ServiceUtils.padSlash(url);
		url += serviceName;
		url = ServiceUtils.padSlash(url);
		return url;
	}

	/** Create a commit descriptor option for the service URL */
	static ListMap<String, String> createCommitDescriptorOption(CommitDescriptor cd) {
		ListMap<String, String> options = null;
		if (cd != null) {
			options = new ListMap<>();
			options.add("t",
					cd.toServiceCallFormat());
		}
		return options;
	}

	/**
	 * Creates a suited put method with data being a string or service call
	 * information and headers matching the type.
	 */
	public static HttpPut createPut(String url, Object data) {
		return completePutOrPost(data, new HttpPut(url));
	}

	/**
	 * Creates a suited post method with data being a string or service call
	 * information and headers matching the type.
	 */
	public static HttpPost createPost(String url, Object data) {
		return completePutOrPost(data, new HttpPost(url));
	}

	/**
	 * Sets an entity for the data and headers matching the type in argument
	 * <code>putOrPost</code>.
	 */
	static <T extends HttpEntityEnclosingRequest> T completePutOrPost(
			Object data, T putOrPost) {
		putOrPost.setHeader("Accept", EMimeType.XML.getType() + ","
				+ EMimeType.PLAIN.getType());

		if (data instanceof String) {
			// serialize data as 'plain'
			putOrPost.setHeader("Content-type", EMimeType.PLAIN.getType());
			putOrPost.setEntity(new ByteArrayEntity(StringUtils
					.stringToBytes((String) data)));
		} else {
			// serialize data as 'xml'
			putOrPost.setHeader("Content-type", EMimeType.XML.getType());
			putOrPost.setEntity(new ByteArrayEntity(StringUtils
					.stringToBytes(XmlSerializationUtils.serializeToXML(data))));
		}

		return putOrPost;
	}

	/** Encodes each part of a uniform path separately */
	static String encodeUniformPath(String uniformPath) {
		boolean leadingSlash = uniformPath.startsWith("/");

		String[] parts = UniformPathUtils.splitPath(uniformPath);

		for (int i = 0; i < parts.length; ++i) {
			parts[i] = ServiceUtils.encodeURL(parts[i]);
		}

		if (leadingSlash) {
			return "/" + UniformPathUtils.concatenate(parts);
		} else {
			return UniformPathUtils.concatenate(parts);
		}
	}

	/** Execute HTTP request and return the result according to the given class */
	@SuppressWarnings("unchecked")
	public static <T> T executeRequest(HttpClient client,
			HttpRequestBase request, Class<T> resultClass)
			throws ServiceCallException {
		if (interceptor != null) {
			// Only execute one call...
			IRequestExecutionInterceptor interceptorCopy = interceptor;
			interceptor = null;
			return (T) interceptorCopy.handleRequest(request, resultClass);
		}

		request.setHeader("Accept", EMimeType.XML.getType());
		try {
			HttpResponse response = client.execute(request, createPreemptiveAuthContext(request));
			int statusCode = response.getStatusLine().getStatusCode();

			switch (statusCode) {
			case HttpStatus.SC_OK:
				if (resultClass == String.class) {
					// XML serialization would add quotes, so this special case is
					// required.
					return (T) EntityUtils.toString(response.getEntity());
				} else if (resultClass == byte[].class) {
					// XML serialization would fail, so this special case is
					// required.
					return (T) EntityUtils.toByteArray(response.getEntity());
				}

				return XmlSerializationUtils.deserializeFromXML(
						EntityUtils.toString(response.getEntity()), resultClass);

			case HttpStatus.SC_NOT_FOUND:
				// No exception, just return null
				return null;

			default:
				String responseBody = EntityUtils.toString(response.getEntity());
				throw new ServiceCallException("Service returned with status code "
						+ statusCode + ". " + response.getStatusLine().getReasonPhrase() + "\n" + responseBody, statusCode, responseBody);
			}
		} catch (IOException | IllegalArgumentException e) {
			throw new ServiceCallException("Service call failed:"
					+ e.getMessage(), e);
		}
	}

	/** Set request execution interceptor. */
	public static void setRequestExecutionInterceptor(
			IRequestExecutionInterceptor interceptor) {
		ServiceClientUtils.interceptor = interceptor;
	}

	/**
	 * Interceptor to be invoked for every request. Given to simplify writing
	 * tests for the service client.
	 */
	@FunctionalInterface
	public interface IRequestExecutionInterceptor {

		/** Handles a request and returns result. */
		Object handleRequest(HttpRequestBase request,
				Class<?> resultClass);

	}

	/**
	 * Creates a http client context, that contains the authentication info
	 * given in the preemptive auth header
	 */
	public static HttpClientContext createPreemptiveAuthContext(HttpRequestBase request) {
		URI uri = request.getURI();
		// Create AuthCache instance
		AuthCache authCache = new BasicAuthCache();
		// Generate BASIC scheme object and add it to the local auth cache
		BasicScheme basicAuth = new BasicScheme();
		authCache.put(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), basicAuth);

		// Add AuthCache to the execution context
		HttpClientContext localContext = HttpClientContext.create();
		localContext.setAuthCache(authCache);
		return localContext;
	}
}
