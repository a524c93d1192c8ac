/*
 * Anonymous login endpoint. A POST body is read into Credentials and checked by
 * AuthenticationManager against the user index and server option index. On success the reply is
 * the plain text success, with a session cookie header added through LoginServiceBase.
 */
package org.solmerio.engine.service.authentication;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Service used for performing a login.
 * 
 */
@ASolmeRioService(id = "login/", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioAnonymousService
@ASolmeRioServiceDoc(description = "Performs a login via username and password.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The string 'success' or an error message.", description = "Expects an instance of class Credentials as payload.")
public class LoginService extends LoginServiceBase {

	/** The URL of the login page. */
	public static final String LOGIN_PAGE_URL = "login.html";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Any method other than POST is rejected before the body is read.
		query.checkMethod(EHttpMethod.POST);
		// The JSON payload is mapped onto Credentials; stayLoggedIn is a primitive, so it stays
		// false unless the payload sets it.
		Credentials credentials = parseObjectFromHttpWithNullCheck(query, Credentials.class);
		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class, null);

		User user = AuthenticationManager.getInstance().authenticate(credentials.username, credentials.password,
				userIndex, optionIndex);
		// An unknown user and a wrong password produce the same message, so the reply does not
		// show which check failed; no session is created.
		if (user == null) {
			return new HttpResult(EMimeType.PLAIN, "Invalid user name or password!");
		}
		HttpResult result = new HttpResult(EMimeType.PLAIN, "success");
		// The session header is added only after authentication succeeded, and stayLoggedIn
		// decides whether the session is kept for a longer period.
		appendNewSession(result, user, credentials.stayLoggedIn);
		return result;
	}

	/** The user credentials that are passed to this method. */
	public static final class Credentials {

		/** The user's username. */
		public String username;

		/** The password of the user. */
		public String password;

		/** Whether the user should stay logged in. */
		public boolean stayLoggedIn;
	}
}
