/*
 * Lets the shared group synchronization ask whether an imported LDAP group still exists, by
 * reading the entry at its stored DN. It also supplies the LDAP import strategy used for the rest
 * of the work.
 */
package com.melnevo.core.authenticate.ldap;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.logging.ILogger;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.GroupSynchronizeStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.unboundid.ldap.sdk.LDAPException;

/** Synchronizes the groups imported from an LDAP server with their entries. */
public class LDAPGroupSynchronizeStrategy extends GroupSynchronizeStrategyBase<LDAPServerDescription> {

	/** Constructor. */
	public LDAPGroupSynchronizeStrategy(NamedServer<LDAPServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean groupExists(ServerOptionIndex optionIndex, UserGroup group)
			throws AuthenticationToolServiceException {
		try {
			// Existence is judged by the DN recorded at import, so an entry that was moved or
			// renamed counts as gone even if a group of that name exists elsewhere.
			return LDAPUtils.getEntry(getServer().getDescription(), group.getRemoteGroup()) != null;
		} catch (LDAPException e) {
			throw new AuthenticationToolServiceException("Reading group " + group.getName() + " failed", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected GroupImportStrategyBase<LDAPServerDescription> createGroupImportStrategy(
			NamedServer<LDAPServerDescription> server, ILogger logger) {
		// The strategy is built for the server passed in, so the base class chooses which server
		// it imports from.
		return new LDAPGroupImportStrategy(server, logger);
	}
}
