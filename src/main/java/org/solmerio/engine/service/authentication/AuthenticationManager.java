package org.solmerio.engine.service.authentication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Registry of the {@link IUserAuthenticator}s. A user's authenticator string
 * has the form {@code <authenticator name>:<parameters>}, e.g. the salted hash
 * of the password for the {@link HashedStoredPasswordAuthenticator}.
 */
public class AuthenticationManager {

	/** The singleton instance. */
	private static final AuthenticationManager INSTANCE = new AuthenticationManager();

	/** The authenticators by their identifier. */
	private final Map<String, IUserAuthenticator> authenticators = new LinkedHashMap<>();

	/** Constructor. */
	private AuthenticationManager() {
		// singleton
	}

	/** Returns the singleton instance. */
	public static AuthenticationManager getInstance() {
		return INSTANCE;
	}

	/** Creates and registers an authenticator of the given class. */
	public synchronized void registerAuthenticator(Class<? extends IUserAuthenticator> authenticatorClass) {
		try {
			IUserAuthenticator authenticator = authenticatorClass.getDeclaredConstructor().newInstance();
			authenticators.put(authenticator.getAuthenticatorIdentifier(), authenticator);
		} catch (ReflectiveOperationException e) {
			CCSMAssert.fail("Could not create authenticator " + authenticatorClass.getName() + ": " + e.getMessage());
		}
	}

	/** Returns whether authenticators have been registered already. */
	public synchronized boolean isInitialized() {
		return !authenticators.isEmpty();
	}

	/** Returns the authenticator with the given name, or null. */
	public synchronized IUserAuthenticator getAuthenticator(String authenticatorName) {
		return authenticators.get(authenticatorName);
	}

	/** Returns the name part of a user's authenticator string. */
	public static String getAuthenticatorName(String authenticator) {
		return StringUtils.emptyIfNull(authenticator).split(IUserAuthenticator.SEPARATOR, 2)[0];
	}

	/** Returns the parameter part of a user's authenticator string. */
	private static String getAuthenticatorParameters(String authenticator) {
		String[] parts = StringUtils.emptyIfNull(authenticator).split(IUserAuthenticator.SEPARATOR, 2);
		if (parts.length < 2) {
			return "";
		}
		return parts[1];
	}

	/** Returns the names of all authenticators users may be assigned to. */
	public synchronized List<String> getAuthenticatorNames(ServerOptionIndex optionIndex) throws StorageException {
		List<String> names = new ArrayList<>();
		for (IUserAuthenticator authenticator : authenticators.values()) {
			names.addAll(authenticator.getAllNames(optionIndex));
		}
		return names;
	}

	/** Returns whether the given authenticator string allows logins. */
	public boolean authenticatorAllowsLogin(String authenticator) {
		IUserAuthenticator userAuthenticator = getAuthenticator(getAuthenticatorName(authenticator));
		return userAuthenticator != null && userAuthenticator.allowsLogin();
	}

	/** Removes private information (e.g. password hashes) from the authenticator string. */
	public String sanitizeAuthenticator(String authenticator) {
		String name = getAuthenticatorName(authenticator);
		IUserAuthenticator userAuthenticator = getAuthenticator(name);
		if (userAuthenticator == null) {
			return name;
		}
		return name + IUserAuthenticator.SEPARATOR
				+ userAuthenticator.sanitizeAuthenticator(getAuthenticatorParameters(authenticator));
	}

	/**
	 * Returns the user if the password is valid for the user's authenticator,
	 * else null.
	 */
	public User authenticate(String username, String password, UserIndex userIndex, ServerOptionIndex optionIndex)
			throws StorageException {
		if (StringUtils.isEmpty(username) || password == null) {
			return null;
		}
		User user = userIndex.getValue(username);
		if (user == null || !authenticatorAllowsLogin(user.getAuthenticator())) {
			return null;
		}
		IUserAuthenticator authenticator = getAuthenticator(getAuthenticatorName(user.getAuthenticator()));
		if (authenticator.authenticate(user, password, getAuthenticatorParameters(user.getAuthenticator()),
				optionIndex)) {
			return user;
		}
		return null;
	}
}
