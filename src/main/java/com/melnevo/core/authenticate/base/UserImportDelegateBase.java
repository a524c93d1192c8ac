package com.melnevo.core.authenticate.base;

import java.util.Optional;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Imports users for the group imports of servers of other tools whose option names this server as user
 * server (see {@link ServerDescriptionBase#getUserDelegateServers()}).
 */
public abstract class UserImportDelegateBase<ServerDescription extends ServerDescriptionBase>
		extends AuthenticationToolStrategyBase<ServerDescription> {

	/** Constructor. */
	public UserImportDelegateBase(NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** Imports the user of the given name; empty if this server does not know the user. */
	public abstract Optional<User> importUser(String userName, UserIndex userIndex, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, StorageException;
}
