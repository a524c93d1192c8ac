package org.solmerio.engine.service.authentication;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.shared.data.User;

/**
 * Base class containing methods commonly used by services related to login 
 */
public abstract class LoginServiceBase extends SolmeRioServiceBase {

	/**
	 * Appends a new session including a header for a logged in user to the given
	 * result.
	 * 
	 * @param result
	 *            The result
	 * @param user
	 *            The current user.
	 * @param stayLoggedIn
	 *            Whether the user should be kept logged in for a longer period.
	 */
	protected void appendNewSession(HttpResult result, User user, boolean stayLoggedIn) throws StorageException {
		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class, null);
		AuthenticationRequestHandler.addSessionCookieHeader(user, result, getServiceInfo(), sessionIndex,
				stayLoggedIn);
	}
}
