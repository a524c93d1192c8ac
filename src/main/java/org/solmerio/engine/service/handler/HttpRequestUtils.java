package org.solmerio.engine.service.handler;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.lib.commons.string.StringUtils;

/** Helper methods for reading HTTP requests. */
public class HttpRequestUtils {

	/** The characters that are kept in file names; all others are replaced. */
	private static final String UNSAFE_FILENAME_CHARACTERS = "[^a-zA-Z0-9._-]";

	/** Returns all multipart contents of the query given for the parameter. */
	public static List<LazyMultiPartContent> getMultipartDataForParameterName(String parameterName,
			HttpQuery query) {
		return query.getMultiPartData(parameterName);
	}

	/**
	 * Returns the first multipart content of the query given for the parameter, or one without content
	 * (whose {@link LazyMultiPartContent#asByteArray()} is null) if the query has none.
	 */
	public static LazyMultiPartContent getFirstValueOfMultipartDataForParameter(String parameterName,
			HttpQuery query) {
		List<LazyMultiPartContent> contents = getMultipartDataForParameterName(parameterName, query);
		if (contents.isEmpty()) {
			return new LazyMultiPartContent(null);
		}
		return contents.get(0);
	}

	/**
	 * Cleans POST content sent as form data without a parameter name: a
	 * missing content becomes empty, and the {@code =} that forms append to a
	 * lone value is removed.
	 */
	public static String cleanHTTPPostContent(String content) {
		return StringUtils.stripSuffix(StringUtils.emptyIfNull(content).trim(), "=");
	}

	/** Returns the parameters of the request as {@code name=value} pairs joined by {@code &}. */
	public static String createParameterString(HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			for (String value : entry.getValue()) {
				if (builder.length() > 0) {
					builder.append("&");
				}
				builder.append(entry.getKey()).append("=").append(value);
			}
		}
		return builder.toString();
	}

	/** Replaces all characters but letters, digits, dots, dashes and underscores by underscores. */
	public static String toSafeFilename(String filename) {
		return filename.replaceAll(UNSAFE_FILENAME_CHARACTERS, "_");
	}
}
