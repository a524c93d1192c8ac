package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service is called by GitHub after a successful OAuth authentication. It handles the code that is returned by
 * GitHub by creating the access token and a session for the user. The user is forwarded to the URL that was passed in
 * the <code>state</code> parameter.
 */
@ASolmeRioAnonymousService
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Handles the redirection of the GitHub OAuth authentication.")
@ASolmeRioServiceMethodDoc(
						method = EHttpMethod.GET,
						returnValue = "Redirect to state target",
						description = "Redirects the user to the target that has been passed in the state parameter or dashboard.html if it does not exist.")
@ASolmeRioServiceParameterDocs({
								@ASolmeRioServiceParameterDoc(name = GitHubAuthenticationService.CODE_PARAMETER_NAME,
										description = "The authentication code from GitHub."),
								@ASolmeRioServiceParameterDoc(name = GitHubAuthenticationService.STATE_PARAMETER_NAME,
										description = "The state that was passed to GitHub.") })
public class GitHubAuthenticationService extends SolmeRioServiceBase {

	/** Service name */
	public static final String NAME = "github-oauth";

	public static final String CODE_PARAMETER_NAME = "code";
	public static final String STATE_PARAMETER_NAME = "state";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		query.checkMethod(EHttpMethod.GET);
		query.requireParameter(CODE_PARAMETER_NAME);

		String code = query.getStringParameter(CODE_PARAMETER_NAME);
		String state = query.getStringParameter(STATE_PARAMETER_NAME);

		GitHubApplicationDescription description = openApplicationDescription();
		String accessToken = requestAccessToken(code, description);
		UserIndex userIndex = openIndexGlobal("users", UserIndex.class, null);

		try {
			Optional<User> user = GitHubUtils.getOrCreateAuthenticatedUser(accessToken,
					description, userIndex);
			if (!user.isPresent() || !user.get().getAuthenticator().startsWith("GitHubOAuth")) {
				// No GitHub user is available (e.g. it exists with another authenticator), so the user should log in.
				return HttpResult.createRedirect("/login.html", getServiceInfo());
			} else {
				return redirectToTarget(user.get(), state);
			}
		} catch (AuthenticationToolServiceException e) {
			throw new InternalServiceException("Communication with GitHub failed", e);
		}
	}

	/** Request the final access token from GitHub. */
	private static String requestAccessToken(String code, GitHubApplicationDescription description)
			throws ServiceException {
		try {
			return GitHubUtils.requestAccessToken(code, description);
		} catch (ServiceCallException e) {
			throw new ServiceException("Failed to get access token from GitHub", e, 401);
		}
	}

	/** Creates a successful authentication result which redirects to the restored target. */
	private HttpResult redirectToTarget(User user, String state) throws StorageException {
		String redirectionTarget = state;
		if (redirectionTarget != null) {
			redirectionTarget = stripLeadingSeparators(redirectionTarget);
		}
		if (StringUtils.isEmpty(redirectionTarget)) {
			redirectionTarget = "dashboard.html";
		}
		HttpResult result = HttpResult.createRedirect("/" + redirectionTarget, getServiceInfo());

		SessionIndex sessionIndex = openIndexGlobal("sessions", SessionIndex.class, null);
		AuthenticationRequestHandler.addSessionCookieHeader(user, result, getServiceInfo(), sessionIndex, true);

		return result;
	}

	/**
	 * Removes leading path separators, whitespace and control characters, so that the target stays a path on this
	 * server.
	 */
	private static String stripLeadingSeparators(String target) {
		int start = 0;
		while (start < target.length()) {
			char c = target.charAt(start);
			if (c != '/' && c != '\\' && !Character.isWhitespace(c) && !Character.isISOControl(c)) {
				break;
			}
			start++;
		}
		return target.substring(start);
	}

	/**
	 * Loads the configured GitHub application.
	 * 
	 * @throws ServiceException
	 *             If no GitHub application is configured.
	 */
	private GitHubApplicationDescription openApplicationDescription() throws StorageException, ServiceException {
		ServerOptionIndex optionIndex = openIndexGlobal("server-options", ServerOptionIndex.class, null);

		GitHubApplicationDescription applicationDescription = GitHubUtils.loadConfiguredApplication(optionIndex);

		if (applicationDescription == null) {
			throw new ServiceException("No GitHub application is configured.", 500);
		}

		return applicationDescription;
	}

}
