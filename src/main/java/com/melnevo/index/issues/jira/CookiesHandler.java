package com.melnevo.index.issues.jira;

import com.melnevo.index.cookies.Cookie;
import com.melnevo.index.cookies.CookieUtils;

import java.net.URI;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/** Creates the cookie stores of the HTTP requests to Jira from the configured cookie strings. */
public class CookiesHandler {

	/** Returns a cookie store with the given cookies (<code>(domain:)?name=value</code>) for the server's URI. */
	public static CookieStore getCookieStore(URI uri, List<String> cookieStrings) {
		BasicCookieStore cookieStore = new BasicCookieStore();
		for (Cookie cookie : CookieUtils.parseCookies(uri, cookieStrings)) {
			BasicClientCookie clientCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
			clientCookie.setDomain(cookie.getDomain());
			clientCookie.setPath("/");
			cookieStore.addCookie(clientCookie);
		}
		return cookieStore;
	}
}
