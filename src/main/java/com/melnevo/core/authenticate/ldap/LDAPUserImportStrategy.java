/*
 * Supplies the lookup step of user import for one LDAP server: it finds the user's entry and turns
 * it into a User through LDAPUtils, together with the server's description and name.
 */
package com.melnevo.core.authenticate.ldap;

import java.util.Optional;

import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.logging.ILogger;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserImportStrategyBase;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;

/** Imports a user from the entry below the base DN whose login attribute is the user name. */
public class LDAPUserImportStrategy extends UserImportStrategyBase<LDAPServerDescription> {

	/** Constructor. */
	public LDAPUserImportStrategy(NamedServer<LDAPServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<User> retrieveUser(String userName) throws AuthenticationToolServiceException {
		try {
			SearchResultEntry entry = LDAPUtils.findUserEntry(getServer().getDescription(), userName);
			if (entry == null) {
				// An unknown name is not an error; the empty result lets importIfKnown callers
				// skip it, whereas group lookup throws.
				return Optional.empty();
			}
			return Optional.of(LDAPUtils.createUser(getServer().getDescription(), entry, getServer().getName()));
		} catch (LDAPException e) {
			// LDAP failures, unlike a missing entry, are raised as errors naming the user.
			throw new AuthenticationToolServiceException("LDAP search for user " + userName + " failed", e);
		}
	}
}
