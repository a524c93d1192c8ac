package com.melnevo.core.authenticate.ldap;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.core.logging.Log4jLoggerBridge;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.authentication.IUserAuthenticator;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.ssl.SSLUtil;

/** Connections to and searches in the LDAP servers described by {@link LDAPServerDescription}s. */
public class LDAPUtils {

	/** Maximal number of connections of a pool. */
	private static final int MAX_POOL_CONNECTIONS = 5;

	/** The connection pools by {@link LDAPServerDescription#getConnectionPoolKey()}. */
	private static final Map<String, LDAPConnectionPool> CONNECTION_POOLS = new ConcurrentHashMap<>();

	/** Returns the pool of connections to the server, creating it on first use. */
	public static LDAPConnectionPool getConnectionPool(LDAPServerDescription description) throws LDAPException {
		LDAPConnectionPool pool = CONNECTION_POOLS.get(description.getConnectionPoolKey());
		if (pool == null) {
			pool = new LDAPConnectionPool(createSingleConnection(description), 1, MAX_POOL_CONNECTIONS);
			LDAPConnectionPool existingPool = CONNECTION_POOLS.putIfAbsent(description.getConnectionPoolKey(), pool);
			if (existingPool != null) {
				pool.close();
				pool = existingPool;
			}
		}
		return pool;
	}

	/** Closes and forgets the pool of connections to the server, e.g. after its settings changed. */
	public static void removeConnectionPool(LDAPServerDescription description) {
		LDAPConnectionPool pool = CONNECTION_POOLS.remove(description.getConnectionPoolKey());
		if (pool != null) {
			pool.close();
		}
	}

	/**
	 * Opens a connection to the server, bound with the bind DN of the description if it has one. The
	 * caller closes it.
	 */
	public static LDAPConnection createSingleConnection(LDAPServerDescription description) throws LDAPException {
		LDAPConnection connection;
		if (description.useSSL) {
			try {
				connection = new LDAPConnection(new SSLUtil().createSSLSocketFactory(), description.hostname,
						description.port);
			} catch (GeneralSecurityException e) {
				throw new LDAPException(ResultCode.CONNECT_ERROR, "SSL setup failed: " + e.getMessage(), e);
			}
		} else {
			connection = new LDAPConnection(description.hostname, description.port);
		}
		if (!StringUtils.isEmpty(description.bindDN)) {
			try {
				connection.bind(description.bindDN, description.bindPassword);
			} catch (LDAPException e) {
				connection.close();
				throw e;
			}
		}
		return connection;
	}

	/** Returns the DN of the entry of the user, or <code>null</code> if the server has none. */
	public static String getUserDN(LDAPServerDescription description, User user, String serverName,
			ServerOptionIndex optionIndex, Log4jLoggerBridge logger) throws LDAPException {
		SearchResultEntry entry = findUserEntry(description, user.getUsername());
		if (entry == null) {
			logger.warn("User " + user.getUsername() + " not found on LDAP server " + serverName);
			return null;
		}
		return entry.getDN();
	}

	/** Returns the entry below the base DN whose login attribute is the user name, or <code>null</code>. */
	public static SearchResultEntry findUserEntry(LDAPServerDescription description, String userName)
			throws LDAPException {
		return findEntry(description, description.baseDN,
				Filter.createEqualityFilter(description.loginAttribute, userName));
	}

	/** Returns the entry below the group base DN whose group attribute is the group name, or <code>null</code>. */
	public static SearchResultEntry findGroupEntry(LDAPServerDescription description, String groupName)
			throws LDAPException {
		return findEntry(description, description.groupsBaseDN,
				Filter.createEqualityFilter(description.groupAttribute, groupName));
	}

	/** Returns the first entry below the base DN that matches the filter, or <code>null</code>. */
	private static SearchResultEntry findEntry(LDAPServerDescription description, String baseDN, Filter filter)
			throws LDAPException {
		SearchRequest request = new SearchRequest(baseDN, SearchScope.SUB, filter);
		request.setSizeLimit(1);
		SearchResult result;
		try {
			result = getConnectionPool(description).search(request);
		} catch (LDAPSearchException e) {
			if (e.getResultCode() != ResultCode.SIZE_LIMIT_EXCEEDED) {
				throw e;
			}
			// the entry found up to the limit
			result = e.getSearchResult();
		}
		if (result.getEntryCount() == 0) {
			return null;
		}
		return result.getSearchEntries().get(0);
	}

	/** Returns the entry of the given DN, or <code>null</code> if there is none. */
	public static SearchResultEntry getEntry(LDAPServerDescription description, String dn) throws LDAPException {
		return getConnectionPool(description).getEntry(dn);
	}

	/**
	 * Returns the values of the attribute of the entries below the base DN whose attribute starts with the
	 * prefix, at most limit many.
	 */
	public static List<String> findAttributeValuesStartingWith(LDAPServerDescription description, String baseDN,
			String attribute, String prefix, int limit) throws LDAPException {
		SearchRequest request = new SearchRequest(baseDN, SearchScope.SUB,
				Filter.createSubstringFilter(attribute, prefix, null, null), attribute);
		request.setSizeLimit(limit);
		List<String> values = new ArrayList<>();
		try {
			for (SearchResultEntry entry : getConnectionPool(description).search(request).getSearchEntries()) {
				values.add(entry.getAttributeValue(attribute));
			}
		} catch (LDAPSearchException e) {
			if (e.getResultCode() != ResultCode.SIZE_LIMIT_EXCEEDED) {
				throw e;
			}
			// the entries found up to the limit
			for (SearchResultEntry entry : e.getSearchEntries()) {
				values.add(entry.getAttributeValue(attribute));
			}
		}
		return values;
	}

	/**
	 * Returns the user names of the members of a group entry: member values that are DNs are resolved to
	 * the login attribute of their entry, others are user names.
	 */
	public static List<String> getMemberNames(LDAPServerDescription description, SearchResultEntry groupEntry)
			throws LDAPException {
		List<String> names = new ArrayList<>();
		String[] members = groupEntry.getAttributeValues(description.memberUid);
		if (members == null) {
			return names;
		}
		for (String member : members) {
			if (!DN.isValidDN(member) || !member.contains("=")) {
				names.add(member);
				continue;
			}
			SearchResultEntry memberEntry = getEntry(description, member);
			if (memberEntry != null && memberEntry.hasAttribute(description.loginAttribute)) {
				names.add(memberEntry.getAttributeValue(description.loginAttribute));
			}
		}
		return names;
	}

	/** Creates the user of an entry, who logs in with the LDAP authenticator of the named server. */
	public static User createUser(LDAPServerDescription description, SearchResultEntry entry, String serverName) {
		return new User(entry.getAttributeValue(description.loginAttribute),
				entry.getAttributeValue(description.firstNameAttribute),
				entry.getAttributeValue(description.lastNameAttribute), entry.getAttributeValue(description.emailAttribute),
				LDAPAuthenticator.IDENTIFIER + IUserAuthenticator.SEPARATOR + serverName);
	}
}
