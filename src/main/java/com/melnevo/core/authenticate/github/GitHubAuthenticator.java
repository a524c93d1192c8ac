package com.melnevo.core.authenticate.github;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.authentication.AuthenticatorBase;
import org.solmerio.engine.service.shared.data.User;

/**
 * The authenticator of users who log in with GitHub. They log in through GitHub's OAuth (see
 * GitHubAuthenticationService), never with a password here.
 */
public class GitHubAuthenticator extends AuthenticatorBase {

	/** The identifier of the authenticator. */
	public static final String IDENTIFIER = "GitHubOAuth";

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		return IDENTIFIER;
	}

	/** {@inheritDoc} Passwords are never accepted. */
	@Override
	public boolean authenticate(User user, String password, String authentication, ServerOptionIndex optionIndex) {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean allowsLogin() {
		return false;
	}
}
