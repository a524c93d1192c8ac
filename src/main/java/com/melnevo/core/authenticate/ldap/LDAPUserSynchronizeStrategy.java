/*
 * Re-reads each given user's entry from the LDAP server and rebuilds the stored user from it. The
 * entry is found by the login attribute through the shared connection pool in LDAPUtils, and the
 * first match is used. The rebuilt user keeps the group ids of the stored user and replaces it in
 * the user index. An empty result means the server has no entry for that name.
 */
package com.melnevo.core.authenticate.ldap;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;

/** Updates the names and e-mail addresses of the users of an LDAP server from their entries. */
public class LDAPUserSynchronizeStrategy extends UserSynchronizeStrategyBase<LDAPServerDescription> {

	/** Constructor. */
	public LDAPUserSynchronizeStrategy(NamedServer<LDAPServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<String> synchronizeUser(ServerOptionIndex optionIndex, UserIndex userIndex, User user)
			throws AuthenticationToolServiceException, StorageException {
		SearchResultEntry entry;
		try {
			entry = LDAPUtils.findUserEntry(getServer().getDescription(), user.getUsername());
		} catch (LDAPException e) {
			// The LDAPException is wrapped in the exception the base class declares, keeping it as
			// the cause, so one failed search ends this call instead of counting as a missing
			// user.
			throw new AuthenticationToolServiceException("LDAP search for user " + user.getUsername() + " failed", e);
		}
		// No matching entry is not an error here; the stored user is left unchanged.
		if (entry == null) {
			return Optional.empty();
		}
		User updatedUser = LDAPUtils.createUser(getServer().getDescription(), entry, getServer().getName());
		// createUser passes no group ids, so they are copied from the stored user.
		updatedUser.setGroupIds(user.getGroupIds());
		userIndex.setUser(updatedUser, null);
		// The name comes from the entry's login attribute, not from the stored user.
		return Optional.of(updatedUser.getUsername());
	}

	/** {@inheritDoc} */
	@Override
	protected String getAuthenticatorIdentifier() {
		return LDAPAuthenticator.IDENTIFIER;
	}
}
