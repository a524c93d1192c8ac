package org.solmerio.engine.service.authentication;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.http.HttpHeader;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Authenticates requests by their session cookie (created at login, stored in
 * the {@link SessionIndex} as {@code <user>:<random token>} with its expiry
 * time plus a day) or by HTTP basic authentication with the user's access key. Users of
 * valid sessions and the access keys are cached; the caches of all instances
 * are invalidated through the message broker.
 */
public class AuthenticationRequestHandler {

	/** Channel of the messages invalidating the sessions of the user named in the message. */
	private static final String SESSION_CACHE_CHANNEL = "authentication-session-cache";

	/** Channel of the messages invalidating the access key cache. */
	private static final String ACCESS_KEY_CACHE_CHANNEL = "authentication-access-key-cache";

	/** Validity of a session if the user does not stay logged in. */
	private static final long SESSION_DURATION_MILLIS = TimeUnit.HOURS.toMillis(12);

	/** Validity of a session if the user stays logged in. */
	private static final long STAY_LOGGED_IN_DURATION_MILLIS = TimeUnit.DAYS.toMillis(30);

	/**
	 * Added to a session's end in the {@link SessionIndex}: the hourly
	 * {@link OutdatedSessionCleanupTrigger} deletes the sessions whose value is less than this ahead.
	 */
	private static final long SESSION_VALUE_OFFSET_MILLIS = TimeUnit.DAYS.toMillis(1);

	/** Length of the random part of a session token. */
	private static final int TOKEN_LENGTH = 32;

	/** The users of validated sessions by session token. */
	private static final Map<String, User> SESSION_CACHE = new ConcurrentHashMap<>();

	/** The access keys by user name. */
	private static final Map<String, String> ACCESS_KEY_CACHE = new ConcurrentHashMap<>();

	/** Registers the cache invalidation listeners with the message broker. */
	public static void registerCacheListeners(IMessageBroker messageBroker) {
		messageBroker.registerListener(SESSION_CACHE_CHANNEL, AuthenticationRequestHandler::removeCachedSessions);
		messageBroker.registerListener(ACCESS_KEY_CACHE_CHANNEL, message -> ACCESS_KEY_CACHE.clear());
	}

	/**
	 * Invalidates the cached sessions of the given user on all instances (only
	 * on this one if no message broker is given).
	 */
	public static void invalidateSessionCacheForUser(String username, IMessageBroker messageBroker) {
		if (messageBroker == null) {
			removeCachedSessions(username);
		} else {
			messageBroker.sendMessage(SESSION_CACHE_CHANNEL, username);
		}
	}

	/** Removes the cached sessions of the user from this instance. */
	private static void removeCachedSessions(String username) {
		SESSION_CACHE.keySet().removeIf(token -> token.startsWith(username + ":"));
	}

	/** Clears the cached access keys on all instances. */
	public static void clearAccessTokenCache(IMessageBroker messageBroker) {
		messageBroker.sendMessage(ACCESS_KEY_CACHE_CHANNEL, "");
	}

	/**
	 * Creates a new session for the user and adds the header setting its
	 * cookie to the result.
	 */
	public static void addSessionCookieHeader(User user, HttpResult result, ISolmeRioServiceInfo serviceInfo,
			SessionIndex sessionIndex, boolean stayLoggedIn) throws StorageException {
		String token = user.getUsername() + ":" + SecurityUtils.getRandomString(TOKEN_LENGTH);
		long now = System.currentTimeMillis();
		long expires = now + SESSION_DURATION_MILLIS;
		ZonedDateTime cookieExpiry = null;
		if (stayLoggedIn) {
			expires = now + STAY_LOGGED_IN_DURATION_MILLIS;
			cookieExpiry = ZonedDateTime.ofInstant(Instant.ofEpochMilli(expires), ZoneId.systemDefault());
		}
		sessionIndex.setValue(token, expires + SESSION_VALUE_OFFSET_MILLIS);
		SessionCookieUtils.setSessionCookieHeader(result, serviceInfo, token, cookieExpiry);
	}

	/** Ends the session of the query's cookie and adds the header removing the cookie. */
	public static void removeSessionCookie(HttpQuery query, HttpResult result, ISolmeRioServiceInfo serviceInfo,
			SessionIndex sessionIndex, IMessageBroker messageBroker) throws StorageException {
		String token = query.getCookieValue(SessionCookieUtils.getSessionCookieName());
		if (token != null) {
			sessionIndex.removeValue(token);
			SESSION_CACHE.remove(token);
			invalidateSessionCacheForUser(token.split(":", 2)[0], messageBroker);
		}
		SessionCookieUtils.setSessionCookieRemovalHeader(result, serviceInfo);
	}

	/** Returns whether the query carries the cookie of a session that is not expired. */
	public static boolean hasValidSessionCookie(HttpQuery query, SessionIndex sessionIndex) throws StorageException {
		return isValidSession(query.getCookieValue(SessionCookieUtils.getSessionCookieName()), sessionIndex);
	}

	/** Returns whether the token denotes a session that is not expired. */
	private static boolean isValidSession(String token, SessionIndex sessionIndex) throws StorageException {
		if (token == null) {
			return false;
		}
		Long expires = sessionIndex.getValue(token);
		return expires != null && expires - SESSION_VALUE_OFFSET_MILLIS > System.currentTimeMillis();
	}

	/**
	 * Returns the user the request is authenticated for, by its session cookie
	 * or else its basic authentication header (user name and access key), or
	 * null.
	 */
	public static User getAuthenticatedUser(HttpServletRequest request, SessionIndex sessionIndex,
			AccessKeyIndex accessKeyIndex, UserIndex userIndex) throws StorageException {
		String token = SessionCookieUtils.getSessionCookieValue(request);
		if (isValidSession(token, sessionIndex)) {
			User user = SESSION_CACHE.get(token);
			if (user == null) {
				user = userIndex.getValue(token.split(":", 2)[0]);
			}
			if (user != null) {
				SESSION_CACHE.put(token, user);
				return user;
			}
		} else if (token != null) {
			SESSION_CACHE.remove(token);
		}

		Pair<String, String> credentials = SecurityUtils
				.getBasicAuthenticationCredentials(request.getHeader(HttpHeader.AUTHORIZATION.asString()));
		if (credentials == null) {
			return null;
		}
		String username = credentials.getFirst();
		String accessKey = ACCESS_KEY_CACHE.get(username);
		if (accessKey == null) {
			accessKey = accessKeyIndex.getValue(username);
			if (accessKey == null) {
				return null;
			}
			ACCESS_KEY_CACHE.put(username, accessKey);
		}
		if (!accessKey.equals(credentials.getSecond())) {
			return null;
		}
		return userIndex.getValue(username);
	}
}
