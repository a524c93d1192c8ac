package org.solmerio.engine.service.authentication;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.http.HttpHeader;

/**
 * Utilities methods for dealing with session cookies
 */
/* package */class SessionCookieUtils {

	/** The common session cookie name. */
	private static final String SESSION_COOKIE_NAME = "melnevo-session";

	/**
	 * The RFC-1123 date-time formatter to use for specifying when cookies expire.
	 */
	private static final DateTimeFormatter COOKIE_EXPIRE_DATE_FORMATTER = DateTimeFormatter.RFC_1123_DATE_TIME;

	/** A suffix to append to the session cookie to make it unique */
	private static String sessionCookieSuffix = "";

	/** Returns the name of the session cookie */
	public static String getSessionCookieName() {
		return SESSION_COOKIE_NAME + sessionCookieSuffix;
	}

	/** Sets the suffix. */
	public static void setSessionCookieSuffix(String suffix) {
		CCSMAssert.isTrue(sessionCookieSuffix.isEmpty() || sessionCookieSuffix.equals(suffix),
				"May only set non-empty session cookie suffix once!");
		sessionCookieSuffix = suffix;
	}

	/** Set the session cookie. Given prefix is auto-stripped */
	public static void setSessionCookieHeader(HttpResult result, String urlPrefix, String token, ZonedDateTime expires) {
		
		String cookieHeader = getSessionCookieName() + "=" + token + "; Path=/" + StringUtils.stripPrefix(urlPrefix, "/");
		if (expires != null) {
			cookieHeader += "; expires=" + COOKIE_EXPIRE_DATE_FORMATTER.format(expires);

		}
		result.addCustomHeader(HttpHeader.SET_COOKIE.toString(), cookieHeader);
	}

	/** Set the session cookie according to the server configuration */
	public static void setSessionCookieHeader(HttpResult result, ISolmeRioServiceInfo serviceInfo, String token,
			ZonedDateTime expires) {
		setSessionCookieHeader(result, serviceInfo.getServerConfiguration().getUrlPrefix(), token, expires);
	}

	/** Set the header to remove the session cookie from the client */
	public static void setSessionCookieRemovalHeader(HttpResult result, ISolmeRioServiceInfo serviceInfo) {
		setSessionCookieHeader(result, serviceInfo, "invalid",
				ZonedDateTime.of(LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC), ZoneId.systemDefault()));
	}

	/** Extracts the session cookie value from the given request */
	public static String getSessionCookieValue(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null) {
			return null;
		}
		for (Cookie cookie : cookies) {
			if (getSessionCookieName().equals(cookie.getName())) {
				return cookie.getValue();
			}
		}
		return null;
	}

}
