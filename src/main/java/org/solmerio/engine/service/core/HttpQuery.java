package org.solmerio.engine.service.core;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.EByteOrderMark;
import org.solmerio.lib.commons.string.StringUtils;

/** An HTTP query processed by a {@link ISolmeRioService} */
public class HttpQuery {

	/** HTTP method - represented as EHttpMethod */
	private final EHttpMethod method;

	/** The target of the query. */
	private final String target;

	/** POST content of the query, if any. */
	private final String content;

	/** argument 'Content-Type' */
	private final EMimeType contentType;

	/** Request parameters */
	private final Map<String, String[]> parameters;

	/** The accepted types in request header */
	private final List<EMimeType> acceptedTypes;

	/** The multipart data from the request */
	private final PairList<String, LazyMultiPartContent> multipartData;

	/**
	 * This is null when the query was built without cookies; getCookieValue guards against that.
	 */
	private final Map<String, String> cookies;

	/**
	 * Map containing {@code <header,value>} pairs to be appended to HTTP
	 * request headers; header names are compared ignoring case, as in HTTP.
	 */
	private final Map<String, String> xHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/** Constructor without cookies. */
	public HttpQuery(EHttpMethod method, String target, String content, EMimeType contentType,
			Map<String, String[]> parameters, PairList<String, LazyMultiPartContent> multipartData,
			List<EMimeType> acceptedTypes) {
		// Passes null cookies, which getCookieValue treats as no cookies.
		this(method, target, content, contentType, parameters, multipartData, acceptedTypes, null);
	}

	/** Constructor. */
	public HttpQuery(EHttpMethod method, String target, String content, EMimeType contentType,
			Map<String, String[]> parameters, PairList<String, LazyMultiPartContent> multipartData,
			List<EMimeType> acceptedTypes, Map<String, String> cookies) {
		this.method = method;
		this.target = target;
		this.content = content;
		this.contentType = contentType;
		this.parameters = parameters;
		this.multipartData = multipartData;
		this.acceptedTypes = acceptedTypes;
		this.cookies = cookies;
	}

	/** Get the HTTP method */
	public EHttpMethod getMethod() {
		return method;
	}

	/**
	 * Get the web server's target. Basically the part of the URL following the
	 * hostname and port.
	 */
	public String getTarget() {
		return target;
	}

	/**
	 * Determine whether the query indicates that the caller expects a JSON
	 * response
	 */
	public boolean isJSONQuery() {
		return getAcceptedTypes().contains(EMimeType.JSON);
	}

	/** Get the content of the query (mainly used for HTTP POSTs) */
	public String getContent() {
		return content;
	}

	/**
	 * Returns the content type
	 */
	public EMimeType getContentType() {
		return contentType;
	}

	/** Returns the request parameters */
	public Map<String, String[]> getParameters() {
		return parameters;
	}

	/** Returns true, when parameter exists in request. */
	public boolean hasParameter(String parameterName) {
		// A key mapped to an empty array still counts here, unlike getParsedParameter and
		// requireParameter, which treat it as absent.
		return parameters.containsKey(parameterName);
	}

	public PairList<String, LazyMultiPartContent> getMultipartData() {
		return multipartData;
	}

	/**
	 * Get the multipart data from the http request for the given parameter.
	 * <p>
	 * This method will automatically try to convert the byte[] into a
	 * string-encoding. The conversion will be done using the charset specified
	 * in the byte-order marker in the data (or use the default charset).
	 *
	 * @throws InternalServiceException
	 *             if an exception occurs while getting the file contents.
	 */
	public List<String> getMultiPartDataAsStrings(String parameterName) throws InternalServiceException {
		List<String> result = new ArrayList<>();
		for (LazyMultiPartContent content : getMultiPartData(parameterName)) {
			byte[] data = content.asByteArray();
			EByteOrderMark bom = EByteOrderMark.determineBOM(data);
			if (bom == null) {
				result.add(StringUtils.bytesToString(data));
			} else {
				result.add(new String(data, Charset.forName(bom.getEncoding())));
			}
		}

		return result;
	}

	/** Get the data of the multi part parameter by the given key. */
	public List<LazyMultiPartContent> getMultiPartData(String key) {
		// The key must not be null. Every part with that name is returned, in multipart order,
		// including duplicates.
		return getMultipartData().stream().filter(data -> key.equals(data.getFirst())).map(data -> data.getSecond())
				.collect(Collectors.toList());
	}

	/** Get the cookie value for the given name. */
	public String getCookieValue(String name) {
		if (cookies == null) {
			return null;
		}

		return cookies.get(name);
	}

	/** Get the accepted types of the query */
	public List<EMimeType> getAcceptedTypes() {
		return acceptedTypes;
	}

	/** Get a single string parameter. */
	public String getStringParameter(String name) {
		return getParsedParameter(name, null, Function.identity());
	}

	/** Get a single string parameter, using the given default if absent */
	public String getStringParameter(String name, String defaultValue) {
		// The default applies only when the parameter is absent. A present empty string "" is
		// returned as is.
		return StringUtils.defaultIfNull(getStringParameter(name), defaultValue);
	}

	/** Get a single boolean parameter. */
	public boolean getBooleanParameter(String name) {
		// An absent parameter, or any value other than "true" ignoring case, gives false.
		return getParsedParameter(name, false, Boolean::parseBoolean);
	}

	/**
	 * Get a single long parameter, using the given default parameter if absent.
	 */
	public long getLongParameter(String name, long defaultValue) throws BadRequestException {
		try {
			// Values such as "1.5" or "abc" throw NumberFormatException, which becomes a
			// BadRequestException.
			return getParsedParameter(name, defaultValue, Long::parseLong);
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid long parameter value: " + e.getMessage());
		}
	}

	/**
	 * Get a single double parameter, using the given default parameter if
	 * absent.
	 */
	public double getDoubleParameter(String name, double defaultValue) throws BadRequestException {
		try {
			return getParsedParameter(name, defaultValue, Double::parseDouble);
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid double parameter value: " + e.getMessage());
		}
	}

	/** Returns a parsed parameter or (if parameter is absent) the given default */
	private <T> T getParsedParameter(String name, T defaultValue, Function<String, T> converterFunction) {
		// Only the first value of a repeated parameter is used. An empty array counts as absent.
		String[] values = parameters.get(name);
		if ((values == null) || (values.length == 0)) {
			return defaultValue;
		}
		return converterFunction.apply(values[0]);
	}

	/**
	 * Loads a list of double parameter (separated by ","), or (if parameter is
	 * absent) returns <code>null</code>
	 */
	public List<Double> getDoubleListParameter(String name) throws ServiceException {
		return getNumberListParameter(name, Double::parseDouble);
	}

	/**
	 * Loads a list of numbers from the request.
	 *
	 * @param name
	 *            name of the request parameter.
	 * @param mapper
	 *            function to map from string to number.
	 * @return the list of number or <code>null</code> if the request parameter
	 *         was not set.
	 */
	private <N extends Number> List<N> getNumberListParameter(String name, Function<String, N> mapper)
			throws BadRequestException {
		// An absent parameter gives null, while "" gives an empty list.
		List<String> stringValues = splitCommaSeparatedParameter(name);
		if (stringValues == null) {
			return null;
		}
		try {
			// Elements are not trimmed. Double.parseDouble ignores surrounding spaces, but
			// Integer.parseInt fails on " 2" in "1, 2", which gives a BadRequestException.
			return CollectionUtils.map(stringValues, mapper);
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid parameter value for " + name, e);
		}
	}

	/** Loads a list of string parameter (separated by ",") */
	public List<String> getStringListParameter(String name) {
		return splitCommaSeparatedParameter(name);
	}

	/** Loads a multi parameter field as string list. Returns empty list if absent. */
	public List<String> getMultiParameterAsStringList(String name) {
		List<String> values = new ArrayList<>();
		String[] rawValues = parameters.get(name);
		if (rawValues != null) {
			// All values are kept in request order, and the caller gets a new mutable list.
			values.addAll(Arrays.asList(rawValues));
		}
		return values;
	}

	/** Splits a comma separated parameter into elements */
	private List<String> splitCommaSeparatedParameter(String name) {
		String[] values = parameters.get(name);
		if ((values == null) || (values.length == 0)) {
			return null;
		}
		String valuesAsString = values[0];
		if ("".equals(valuesAsString)) {
			return CollectionUtils.emptyList();
		}
		// String.split drops trailing empty strings: "a,b," gives [a, b], "a,,b" gives [a, "", b],
		// and ",," gives []. Arrays.asList returns a fixed-size list.
		return Arrays.asList(valuesAsString.split(","));
	}

	/**
	 * Requires that a parameter is present (otherwise a
	 * {@link BadRequestException} is thrown)
	 */
	public void requireParameter(String name) throws BadRequestException {
		String[] values = parameters.get(name);
		if ((values == null) || (values.length == 0)) {
			// An empty value array is rejected just like a missing key.
			throw new BadRequestException("Missing value for parameter " + name);
		}

	}

	/** Loads a list of integer parameters (separated by ",") */
	public List<Integer> getIntegerListParameter(String name) throws ServiceException {
		return getNumberListParameter(name, Integer::parseInt);
	}

	/** Loads an integer parameter with a given default value. */
	public int getIntParameter(String name, int defaultValue) throws BadRequestException {
		String[] values = parameters.get(name);

		if ((values == null) || (values.length == 0)) {
			return defaultValue;
		}

		try {
			// Values outside the int range, such as "3000000000", fail here and give a
			// BadRequestException.
			return Integer.parseInt(values[0]);
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid long parameter value for " + name + ": " + values[0]);
		}
	}

	/**
	 * Use this for checking the target EHttpMethod, throws a
	 * {@link MethodNotSupportedException} if an unsupported method is used.
	 */
	public void checkMethod(EHttpMethod... supportedMethods) throws ServiceException {
		for (EHttpMethod method : supportedMethods) {
			// Enum identity comparison is used. With no supported methods given, this always
			// throws.
			if (method == this.method) {
				return;
			}
		}

		throw new MethodNotSupportedException(this);
	}

	/**
	 * Use this for checking the content type, throws a {@link ServiceException}
	 * if an unsupported content type is used. This check should be made by
	 * services for which POST content is relevant but may only be provided in
	 * particular formats.
	 */
	public void checkContentType(EMimeType... contentTypes) throws ServiceException {
		if (this.contentType == null) {
			// 415 is Unsupported Media Type. A missing content type is rejected before the allowed
			// list is checked.
			throw new ServiceException("No content type specified.", 415);
		}

		for (EMimeType contentType : contentTypes) {
			if (this.contentType == contentType) {
				return;
			}
		}

		throw new ServiceException("Unsupported content type: " + this.contentType, 415);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.method).append(" ").append(this.target).append(StringUtils.LINE_SEPARATOR);
		for (Map.Entry<String, String[]> entry : this.parameters.entrySet()) {
			builder.append(entry.getKey()).append(": ").append(StringUtils.concat(entry.getValue(), ", "))
					.append(StringUtils.LINE_SEPARATOR);
		}

		builder.append("---" + StringUtils.LINE_SEPARATOR);
		// A null content is appended as the text "null".
		builder.append(this.content);

		return builder.toString();
	}

	/**
	 * Appends a given HTTP header.
	 * 
	 * @param header
	 *            The header which is appended.
	 * @param value
	 *            The value of the header.
	 */
	public void appendXHeader(String header, String value) {
		// The map starts empty for each query, and setting the same header again replaces its
		// value.
		this.xHeaders.put(header, value);
	}

	/**
	 * Return the given header value, if set.
	 */
	public String getXHeader(String header) {
		return this.xHeaders.get(header);
	}

}
