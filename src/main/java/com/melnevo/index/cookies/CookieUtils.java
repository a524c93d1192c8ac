package com.melnevo.index.cookies;

import java.net.URI;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Common methods and parameter settings for Cookies
 */
public class CookieUtils {

	/** Name of the Cookie parameter */
	public static final String DESCRIPTOR_PARAMETER_NAME = "Cookies";

	/** Description of the Cookie parameter */
	public static final String DESCRIPTOR_PARAMETER_DESCRIPTION = "Pattern: (<domain>:)?<name>=<value>";

	/** Tag name for {@link CookieBlock} */
	public static final String BLOCK_PARAMETER_NAME = "cookie";

	/** Tag attribute name for {@link CookieBlock} */
	public static final String BLOCK_PARAMETER_ATTRIBUTE_NAME = "cookieString";

	/** Tag and attribute name for {@link CookieBlock} */
	public static final String BLOCK_PARAMETER_AND_ATTRIBUTE_NAME = BLOCK_PARAMETER_NAME + "."
			+ BLOCK_PARAMETER_ATTRIBUTE_NAME;

	/** Description of the Block parameter */
	public static final String BLOCK_PARAMETER_DESCRIPTION = "Adds a cookie.";

	/** Description of the Cookie Header parameter */
	public static final String BLOCK_PARAMETER_ATTRIBUTE_DESCRIPTION = "Cookie string to be parsed";

	/** Pattern for cookie strings */
	private static final Pattern COOKIE_PATTERN = Pattern.compile("((.*?):)?(.*?)=(.*?)");

	/** Parses the passed cookie strings and returns the corresponding cookies. */
	public static List<Cookie> parseCookies(URI uri, List<String> cookieStringList) {
		CCSMAssert.isNotNull(uri, "URI is null");
		// Parsing stops at the first malformed string with an IllegalArgumentException.
		return CollectionUtils.map(cookieStringList, cookie -> parseCookie(uri, cookie));
	}

	/** Parses a single cookie string and returns the corresponding cookie. */
	public static Cookie parseCookie(URI uri, String cookieString) {
		// matches() requires the whole string to fit, so there must be an '='. The lazy groups
		// split at the first ':' and the first '=' after it. Example: "example.com:id=a=b" gives
		// domain "example.com", name "id", value "a=b".
		Matcher matcher = COOKIE_PATTERN.matcher(cookieString);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Cookie string cannot be parsed: " + cookieString);
		}
		// Group 2 is null only without a "domain:" prefix. An empty prefix like ":a=b" yields ""
		// and is used as is.
		String domain = determineDomain(matcher.group(2), uri);
		String name = matcher.group(3);
		String value = matcher.group(4);
		return new Cookie(name, value, domain);
	}

	/** Determines the domain for the cookie */
	private static String determineDomain(String matchedDomain, URI uri) {
		if (matchedDomain != null) {
			return matchedDomain;
		}

		if (uri.getHost() != null) {
			return "." + uri.getHost();
		}
		// Reached for host-less URIs such as "file:/tmp/x" when no domain is given in the string.
		throw new IllegalArgumentException(
				"The domain for the cookie cannot be retrieved from the URL. "
				+ "Therefore, the cookie domain must be specified.");
	}
}
