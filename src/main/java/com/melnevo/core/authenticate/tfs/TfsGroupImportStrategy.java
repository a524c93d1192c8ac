/*
 * Imports groups from a TFS authorization server, running every lookup with credentials given at
 * construction rather than with one static login. A group is found by name through the TFS helper,
 * and its members' user names come from the same helper. All members are filed under the single
 * server this strategy was built for. The user-import hook returns empty without touching the user
 * index, so this strategy only resolves groups and their member names.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import java.util.Optional;

import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * TFS implementation of group import strategy base. Instead of just one static authentication, this version uses
 * instance-specific credentials.
 */
public class TfsGroupImportStrategy extends GroupImportStrategyBase<TfsAuthorizationServerDescription> {

	/**
	 * Set only in the constructor and passed to every TFS helper call in this class.
	 */
	private AccountCredentialsOption credentials;

    public TfsGroupImportStrategy(NamedServer<TfsAuthorizationServerDescription> server,
            AccountCredentialsOption credentials, ILogger logger) {
        super(server, logger);
        this.credentials = credentials;
    }

    @Override
    protected UserGroup findGroup(String groupName) throws AuthenticationToolServiceException {

		// A missing group is an error here rather than an empty result: the empty Optional from
		// the name lookup becomes an exception naming the group.
		return TfsAuthorizationUtils.findGroupByName(credentials, getServer().getName(), groupName)

				.orElseThrow(() -> new AuthenticationToolServiceException("TFS Group '" + groupName + "' does not exist."));
	}

	@Override
	protected Optional<User> updateOrImportUser(String userName, NamedServer<TfsAuthorizationServerDescription> server,
			UserIndex userIndex, ServerOptionIndex optionIndex, IMessageBroker messageBroker) {
		// Users are not imported by this strategy
		return Optional.empty();
	}

	@Override
	protected ListMap<NamedServer<TfsAuthorizationServerDescription>, String> getUsersInGroup(UserGroup group,
			ServerOptionIndex optionIndex) throws AuthenticationToolServiceException {
		// The returned map has one key, the server given at construction, which holds the user
		// names the helper reports for this group.
		return ListMap.of(getServer(), TfsAuthorizationUtils.getUsersForGroup(credentials, group));
	}

}
