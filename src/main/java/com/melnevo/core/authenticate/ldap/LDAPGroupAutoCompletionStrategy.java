/*
 * Offers group-name completions for one LDAP server. It hands a prefix search over the group base
 * DN and group attribute of the server's description to LDAPUtils and wraps LDAP failures in the
 * tool's service exception.
 */
package com.melnevo.core.authenticate.ldap;

import java.util.List;

import org.solmerio.lib.commons.logging.ILogger;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.unboundid.ldap.sdk.LDAPException;

/** Suggests the group names (group attribute below the group base DN) that start with the input. */
public class LDAPGroupAutoCompletionStrategy extends AutoCompletionStrategyBase<LDAPServerDescription> {

	/** Constructor. */
	public LDAPGroupAutoCompletionStrategy(NamedServer<LDAPServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> getSuggestions(String currentInput, int limit) throws AuthenticationToolServiceException {
		LDAPServerDescription description = getServer().getDescription();
		try {
			// The search runs below groupsBaseDN, not baseDN as the user completion does, and
			// reads groupAttribute; the limit is passed through unchanged.
			return LDAPUtils.findAttributeValuesStartingWith(description, description.groupsBaseDN, description.groupAttribute,
					currentInput, limit);
		} catch (LDAPException e) {
			// Callers only ever see AuthenticationToolServiceException, with the input in its
			// message.
			throw new AuthenticationToolServiceException("LDAP search for " + currentInput + " failed", e);
		}
	}
}
