/*
 * Authenticator that rejects every password and reports that login is not allowed, while the base
 * class defaults keep password changes disabled.
 */
package org.solmerio.engine.service.authentication;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.User;

/**
 * Authenticator that denies all login attempts.
 */
public class DenyAllAuthenticator extends AuthenticatorBase implements IUserAuthenticator {

	/** The identifier of this authenticator */
	public static final String AUTHENTICATOR_IDENTIFIER = "DenyAll";

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		return AUTHENTICATOR_IDENTIFIER;
	}

	/** {@inheritDoc} */
	@Override
	public boolean authenticate(User user, String password, String authentication, ServerOptionIndex optionIndex) {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean allowsLogin() {
		// Returning false here overrides the base default of true, so this authenticator refuses
		// login even before any password check.
		return false;
	}
}
