/*
 * Synchronizes TFS users without reading any user data from the TFS server itself. Each user is
 * re-imported by name through AuthenticationToolUtils.importUserWithDelegates, given this server's
 * description. The result is the imported user's name, or empty when nothing was imported. A
 * BadRequestException from that import is turned into the tool exception that the base class
 * expects.
 */
package com.melnevo.core.authenticate.tfs;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;

/** Synchronizes the users of a TFS authorization server with its user servers, where they come from. */
public class TfsUserSynchronizeStrategy extends UserSynchronizeStrategyBase<TfsAuthorizationServerDescription> {

	/** The identifier of the users of TFS servers. */
	private static final String AUTHENTICATOR_IDENTIFIER = "TfsAuthorization";

	/** Constructor. */
	public TfsUserSynchronizeStrategy(NamedServer<TfsAuthorizationServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<String> synchronizeUser(ServerOptionIndex optionIndex, UserIndex userIndex, User user)
			throws AuthenticationToolServiceException, StorageException {
		try {
			// The delegate's user is reduced to its name, and an empty Optional passes through
			// unchanged.
			return AuthenticationToolUtils.importUserWithDelegates(getServer().getDescription(), user.getUsername(),
					userIndex, optionIndex, null, getLogger()).map(User::getUsername);
		} catch (BadRequestException e) {
			// The message names this TFS server and keeps the original exception as the cause.
			throw new AuthenticationToolServiceException("A user server of " + getServer().getName() + " is missing", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getAuthenticatorIdentifier() {
		// The identifier is a fixed string of this class, not an authenticator's IDENTIFIER
		// constant as the LDAP strategy uses.
		return AUTHENTICATOR_IDENTIFIER;
	}
}
