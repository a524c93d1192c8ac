package org.solmerio.engine.service.shared;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Helpers for building service URLs. */
public class ServiceUtils {

	/** Encodes the string for use in a URL (UTF-8; spaces as {@code %20}). */
	public static String encodeURL(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** Appends a slash to the URL unless it ends with one. */
	public static String padSlash(String url) {
		if (url.endsWith("/")) {
			return url;
		}
		return url + "/";
	}
}
