/*
 * Ends the caller's session. A GET request is answered with a redirect to the login page, and the
 * session cookie is invalidated on that same response through the session index and message
 * broker.
 */
package org.solmerio.engine.service.authentication;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * {@label command} Service used to perform a logout of the current user, i.e
 * the session is invalidated.
 * 
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "logout", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Performs a logout of the currently logged in user and redirects to the login page.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A redirect to the login page.", description = "Invalidates the current session.")
public class LogoutService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only GET is accepted; other methods are rejected before any session handling.
		query.checkMethod(EHttpMethod.GET);

		// The redirect result is built first because removeSessionCookie attaches its cookie
		// header to this object.
		HttpResult result = HttpResult.createRedirect(LoginService.LOGIN_PAGE_URL, getServiceInfo());
		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class, null);
		// The service info and its message broker go along with the session index so the session
		// can be invalidated beyond the cookie itself.
		AuthenticationRequestHandler.removeSessionCookie(query, result, getServiceInfo(), sessionIndex,
				getServiceInfo().getMessageBroker());
		return result;
	}
}
