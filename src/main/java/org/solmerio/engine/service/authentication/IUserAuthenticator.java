package org.solmerio.engine.service.authentication;

import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;

/**
 * An interface for authenticators. The functionality of a user authenticator is
 * split into several methods to greatly simplify adding further functionality.
 * 
 */
public interface IUserAuthenticator {

	/** Separator between the identifier and the string following */
	String SEPARATOR = ":";

	/** Get the name which can be used to identify the authenticator */
	String getAuthenticatorIdentifier();

	/** Return true if the given password is correct. */
	boolean authenticate(User user, String password, String authentication, ServerOptionIndex optionIndex)
			throws StorageException;

	/** Return true if the authenticator allows password changes */
	boolean allowsPasswordChanges();

	/** Generate a new authentication string */
	String generateNewAuthenticator(String newPassword);

	/** Get a set of possible authenticator names */
	List<String> getAllNames(ServerOptionIndex optionIndex) throws StorageException;

	/**
	 * Get a string suitable for displaying the given user's authenticator. This may
	 * include user specific data
	 */
	String getDisplayName(String authentication);

	/** Returns true if the given authenticator allows logins */
	boolean allowsLogin();

	/**
	 * Remove private information (like passwords) from the authenticator string so
	 * that it can be used in non-secure places.
	 *
	 * @param authenticationParameters
	 *            Stores the authentication information. How the information is laid
	 *            out depends on the authenticator.
	 */
	String sanitizeAuthenticator(String authenticationParameters);
}
