package org.solmerio.engine.service.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A helper which allows to lookup alternative user identities. The lookup is
 * always case-insensitive.
 */
public class UserAliasLookup {

	/** Maps a name (username) to a user */
	private final Map<String, User> allUsers = new HashMap<String, User>();

	/** Maps an alias name to a user */
	private final Map<String, User> aliasLookup = new HashMap<String, User>();

	/** Maps a full name to a user */
	private final Map<String, User> fullNameLookup = new HashMap<String, User>();

	/** Maps a mail address to a user */
	private final Map<String, User> eMailLookup = new HashMap<String, User>();

	/** Creates an instance from the given users. */
	public UserAliasLookup(List<User> users) {
		// Users are added in list order, so when two users share a normalized username, full name,
		// e-mail or alias, the later one replaces the earlier in that map.
		users.forEach(user -> addUser(user));
	}
	
	/** Creates an instance using the {@link UserIndex}.*/
	public static UserAliasLookup createInstance(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		UserIndex userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class, null);
		return new UserAliasLookup(userIndex.getAllEntries().extractSecondList());
	}

	/**
	 * Resolves the given name (alias, username, full name, mail address; case
	 * insensitive) to the user and removes the authentication information.
	 */
	public User resolveUserAndSanitize(String aliasUsernameOrFullname) {
		if (aliasUsernameOrFullname == null) {
			return null;
		}
		// Lookup order is username, then alias, then full name, then e-mail. The first hit wins,
		// so a text that is one user's alias and another user's full name resolves to the alias
		// owner.
		User user = resolveAliasToUser(aliasUsernameOrFullname);
		if (user == null) {
			user = fullNameLookup.get(normalizeUsername(aliasUsernameOrFullname));
		}
		if (user == null) {
			user = eMailLookup.get(normalizeUsername(aliasUsernameOrFullname));
		}
		if (user != null) {
			// The sanitized authenticator is written into the User object held by the maps, so
			// every later lookup of this user returns it already sanitized.
			user.setAuthenticator(AuthenticationManager.getInstance()
					.sanitizeAuthenticator(user.getAuthenticator()));
		}
		return user;
	}

	/**
	 * Resolves the given name (alias or username; case insensitive) to the user.
	 */
	public User resolveAliasToUser(String aliasOrUsername) {
		String normalizedAlias = normalizeUsername(aliasOrUsername);
		// Usernames are checked before aliases, so a username beats another user's alias with the
		// same lower-cased text.
		if (allUsers.containsKey(normalizedAlias)) {
			return allUsers.get(normalizedAlias);
		}
		if (aliasLookup.containsKey(normalizedAlias)) {
			return aliasLookup.get(normalizedAlias);
		}

		// Try the part after the domain (DOMAIN\\username) for alias lookup
		int indexOfBackslash = aliasOrUsername.indexOf('\\');
		// Each call strips up to the first backslash and retries, so "A\\B\\jdoe" tries "B\\jdoe"
		// and then "jdoe". The string shrinks each time, so the recursion ends.
		if (indexOfBackslash != -1) {
			aliasOrUsername = aliasOrUsername.substring(indexOfBackslash + 1);
			return resolveAliasToUser(aliasOrUsername);
		}

		return null;
	}

	/** Resolves the given alias or username to the resolved username */
	public String resolveAlias(String aliasOrUsername) {
		User resolvedUser = resolveAliasToUser(aliasOrUsername);
		if (resolvedUser != null) {
			return resolvedUser.getUsername();
		}
		// An unresolved name is returned unchanged rather than null.
		return aliasOrUsername;
	}

	/**
	 * Resolves the given alias or username to the full name of the resolved
	 * user.
	 */
	public String resolveAliasToFullName(String alias) {
		String resolvedAlias = resolveAlias(alias);
		// When the alias is unresolved, the lookup misses and the input text itself is returned as
		// the name.
		User resolvedUser = allUsers.get(normalizeUsername(resolvedAlias));

		String firstAndLastName = "";
		if (resolvedUser == null) {
			firstAndLastName = resolvedAlias;
		} else {
			firstAndLastName = resolvedUser.getFullName();
		}
		return firstAndLastName;
	}

	/** Normalizes the username by converting it to lower case */
	private static String normalizeUsername(String username) {
		return username.toLowerCase();
	}

	/**
	 * Adds the given user to the lookup structures, replacing previous entries
	 * with the same keys.
	 */
	private void addUser(User user) {
		allUsers.put(normalizeUsername(user.getUsername()), user);

		// Username and full name must be non-null here; only the e-mail is optional.
		fullNameLookup.put(normalizeUsername(user.getFullName()), user);

		String eMail = user.getEmailAddress();
		if (!StringUtils.isEmpty(eMail)) {
			eMailLookup.put(normalizeUsername(eMail), user);
		}

		for (String userAlias : user.getAliases()) {
			aliasLookup.put(normalizeUsername(userAlias), user);
		}
	}

}
