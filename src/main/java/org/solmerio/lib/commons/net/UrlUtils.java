package org.solmerio.lib.commons.net;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/** Utility methods for URLs. */
public class UrlUtils {

	/**
	 * Converts a URL string to a URI, quoting characters a URI does not allow
	 * (e.g. spaces). Strings that are no URL (e.g. an unknown scheme) are parsed
	 * as URI directly.
	 */
	public static URI convertUriFromUrl(String url) throws URISyntaxException {
		try {
			URL parsed = new URL(url);
			return new URI(parsed.getProtocol(), parsed.getUserInfo(), parsed.getHost(), parsed.getPort(),
					parsed.getPath(), parsed.getQuery(), parsed.getRef());
		} catch (MalformedURLException e) {
			return new URI(url);
		}
	}
}
