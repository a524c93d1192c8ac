package org.solmerio.engine.service.authentication;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.User;

/**
 * Authenticator that accepts every password of the users assigned to it, the
 * counterpart of the {@link DenyAllAuthenticator}.
 */
public class AcceptAllAuthenticator extends AuthenticatorBase {

	/** The identifier of this authenticator */
	public static final String AUTHENTICATOR_IDENTIFIER = "AcceptAll";

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		return AUTHENTICATOR_IDENTIFIER;
	}

	/** {@inheritDoc} */
	@Override
	public boolean authenticate(User user, String password, String authentication, ServerOptionIndex optionIndex) {
		return true;
	}
}
