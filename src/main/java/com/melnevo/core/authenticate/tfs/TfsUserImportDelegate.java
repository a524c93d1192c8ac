package com.melnevo.core.authenticate.tfs;

import java.util.Optional;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserImportDelegateBase;

/**
 * The user import of a TFS server for the servers that name it as user server. TFS holds no user data
 * (only group memberships), so it never knows a user to import.
 */
public class TfsUserImportDelegate extends UserImportDelegateBase<TfsAuthorizationServerDescription> {

	/** Constructor. */
	public TfsUserImportDelegate(NamedServer<TfsAuthorizationServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<User> importUser(String userName, UserIndex userIndex, IMessageBroker messageBroker) {
		getLogger().warn("TFS server " + getServer().getName() + " holds no user data; it can not import " + userName);
		return Optional.empty();
	}
}
