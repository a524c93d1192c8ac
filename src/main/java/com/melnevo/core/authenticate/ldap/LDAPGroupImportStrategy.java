/*
 * Implements the LDAP steps of group import for one server. findGroup finds the group entry by
 * name and keeps its DN as the remote group. getUsersInGroup later reads the entry back by that DN
 * and lists its member names. updateOrImportUser imports each member through the LDAP user import
 * path that LDAPUserImportDelegate also uses. Every LDAPException becomes an
 * AuthenticationToolServiceException.
 */
package com.melnevo.core.authenticate.ldap;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;

/**
 * Imports a group from the entry below the group base DN whose group attribute is the group name; its
 * remote group is the DN of the entry.
 */
public class LDAPGroupImportStrategy extends GroupImportStrategyBase<LDAPServerDescription> {

	/** Constructor. */
	public LDAPGroupImportStrategy(NamedServer<LDAPServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected UserGroup findGroup(String groupName) throws AuthenticationToolServiceException {
		try {
			SearchResultEntry entry = LDAPUtils.findGroupEntry(getServer().getDescription(), groupName);
			// A missing group is an error here, unlike user retrieval, which returns empty for an
			// unknown name.
			if (entry == null) {
				throw new AuthenticationToolServiceException(
						"Group " + groupName + " not found on LDAP server " + getServer().getName());
			}
			// The DN, not the name, is stored as the remote group, so getUsersInGroup and
			// LDAPGroupSynchronizeStrategy can read the entry directly by DN.
			return new UserGroup(groupName, EAuthenticationTool.LDAP, entry.getDN(), getServer().getName());
		} catch (LDAPException e) {
			throw new AuthenticationToolServiceException("LDAP search for group " + groupName + " failed", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected ListMap<NamedServer<LDAPServerDescription>, String> getUsersInGroup(UserGroup group,
			ServerOptionIndex optionIndex) throws AuthenticationToolServiceException {
		try {
			SearchResultEntry entry = LDAPUtils.getEntry(getServer().getDescription(), group.getRemoteGroup());
			// The entry may have gone since the import, so a stale DN fails with the DN and server
			// named.
			if (entry == null) {
				throw new AuthenticationToolServiceException("Group " + group.getRemoteGroup() + " not found on LDAP server "
						+ getServer().getName());
			}
			// The result has this strategy's own server as its only key, so the members are looked
			// up on the same server the group came from.
			return ListMap.of(getServer(), LDAPUtils.getMemberNames(getServer().getDescription(), entry));
		} catch (LDAPException e) {
			throw new AuthenticationToolServiceException("Reading the members of " + group.getName() + " failed", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<User> updateOrImportUser(String userName, NamedServer<LDAPServerDescription> server,
			UserIndex userIndex, ServerOptionIndex optionIndex, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, StorageException {
		// The static helper is shared with LDAPUserImportDelegate, so members are imported in the
		// same way; the result is empty if the server has no entry for the name.
		return LDAPUserImportDelegate.importIfKnown(server, userName, userIndex, messageBroker, getLogger());
	}
}
