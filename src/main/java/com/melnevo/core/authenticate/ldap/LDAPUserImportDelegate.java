package com.melnevo.core.authenticate.ldap;

import java.util.Optional;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserImportDelegateBase;

/** Imports the users of groups of other servers from an LDAP server. */
public class LDAPUserImportDelegate extends UserImportDelegateBase<LDAPServerDescription> {

	/** Constructor. */
	public LDAPUserImportDelegate(NamedServer<LDAPServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<User> importUser(String userName, UserIndex userIndex, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, StorageException {
		return importIfKnown(getServer(), userName, userIndex, messageBroker, getLogger());
	}

	/** Imports the user from the server; empty if the server has no entry of the user. */
	static Optional<User> importIfKnown(NamedServer<LDAPServerDescription> server, String userName,
			UserIndex userIndex, IMessageBroker messageBroker, ILogger logger)
			throws AuthenticationToolServiceException, StorageException {
		return new LDAPUserImportStrategy(server, logger).importUser(userName, userIndex, messageBroker);
	}
}
