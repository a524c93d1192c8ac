package com.melnevo.core.authenticate.tfs;

import java.util.Optional;

import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.logging.ILogger;

import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserImportStrategyBase;

/**
 * Imports users for a TFS authorization server. TFS only knows group memberships, so every user is
 * imported from the user servers named in the option of the TFS server.
 */
public class TfsUserImportStrategy extends UserImportStrategyBase<TfsAuthorizationServerDescription> {

	/** Constructor. */
	public TfsUserImportStrategy(NamedServer<TfsAuthorizationServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} TFS holds no user data of its own. */
	@Override
	protected Optional<User> retrieveUser(String userName) {
		return Optional.empty();
	}
}
