package org.solmerio.engine.service.authentication;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for authenticators. This provides simple default implementations
 * for some methods.
 */
public abstract class AuthenticatorBase implements IUserAuthenticator {

	/** {@inheritDoc} */
	@Override
	public boolean allowsPasswordChanges() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String generateNewAuthenticator(String newPassword) {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getAllNames(ServerOptionIndex optionIndex) throws StorageException {
		List<String> names = new ArrayList<>();
		names.add(getAuthenticatorIdentifier());
		return names;
	}

	/** {@inheritDoc} */
	@Override
	public String getDisplayName(String authentication) {
		return getAuthenticatorIdentifier();
	}

	/** {@inheritDoc} */
	@Override
	public boolean allowsLogin() {
		return true;
	}

	@Override
	public String sanitizeAuthenticator(String authenticationParameters) {
		// Returning whole information by default to prevent security holes when adding
		// new sub classes
		return authenticationParameters;
	}

}
