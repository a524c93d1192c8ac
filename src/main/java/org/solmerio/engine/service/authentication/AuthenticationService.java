/*
 * Web UI service that reports which authenticators allow password changes and lets a user change a
 * password. process opens the user index and the server option index, then passes both to the GET
 * or PUT handler, and rejects every other HTTP method. GET with the all flag first checks edit
 * permission on the target user. It then returns each configured authenticator mapped to its
 * password-change ability, together with the target's active authenticator. Without the flag, GET
 * returns one boolean for the caller's own authenticator. PUT checks the old password through
 * AuthenticationManager, then edit permission, and writes a newly generated authenticator string
 * back to the user index.
 */
package org.solmerio.engine.service.authentication;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for retrieving authenticator information and changing a users
 * password.
 */
@ASolmeRioService(id = "authentication", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for retrieving authenticator information and changing a users password.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Map<String, Boolean>", description = "Returns a map: { mapping: { AUTHENTICATORNAME: true/false, .. }, active: * AUTHENTICATORNAME } for the current user or all available ones if the parameter all is used."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "String 'success' or 'failure'", description = "Used to change a users password. Requires an object of the form { username: <USERNAME>, newPassword: <NEWPASSWORD>, oldPassword: <OLDPASSWORD>} to be passed via JSON") })
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = AuthenticationService.ALL_PARAMETER, description = "If this is true, the authenticator map for all users is returned.")
public class AuthenticationService extends SolmeRioServiceBase {

	/** True if the map for all users is returned */
	public static final String ALL_PARAMETER = "all";

	/** Used to interact with the authenticators */
	private final AuthenticationManager authManager = AuthenticationManager.getInstance();

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Both indexes are opened before dispatch so each handler gets the same instances: the
		// user index supplies stored users and the option index lists the configured
		// authenticators.
		UserIndex index = openGlobalIndex(UserIndex.class, null);
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());

		switch (query.getMethod()) {
		case GET:
			return processGetRequest(query, index, optionIndex);
		case PUT:
			return processPutRequest(query, index, optionIndex);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Process a GET request */
	private HttpResult processGetRequest(HttpQuery query, UserIndex index, ServerOptionIndex optionIndex)
			throws StorageException, ServiceException {
		// The query target is the user name in both GET branches; it may name a user that does not
		// exist, so the lookup can yield null.
		String userName = query.getTarget();
		User user = index.getValue(userName);
		// The all branch returns before the ownership check below, so a caller with edit
		// permission on the target name gets the mapping even when no such user exists.
		if (query.getBooleanParameter(ALL_PARAMETER)) {
			// all parameter: return authenticator map for all
			getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, userName, EBasicPermission.EDIT);
			AuthenticatorMappingReply reply = createAuthentictorDisplayMap(optionIndex, user);
			return serializeObjectToHttp(reply, query);
		}

		// Without all, only callers asking about themselves pass; an unknown name and a name other
		// than the logged-in user's both end in the same error.
		if (user == null || !userName.equals(getUser().getUsername())) {
			throw new InternalServiceException("Illegal Parameters/Access Denied!");
		}
		// AuthenticationManager turns the stored authenticator string into the name used to look
		// up the authenticator instance; the reply is only that instance's allowsPasswordChanges
		// flag.
		String authName = AuthenticationManager.getAuthenticatorName(user.getAuthenticator());
		return serializeObjectToHttp(authManager.getAuthenticator(authName).allowsPasswordChanges(), query);
	}

	/**
	 * Create the list of authenticators including the active one using the
	 * current user name
	 */
	private AuthenticatorMappingReply createAuthentictorDisplayMap(ServerOptionIndex optionIndex, User user)
			throws StorageException {
		AuthenticatorMappingReply reply = new AuthenticatorMappingReply();
		// Each configured entry is kept in full as the map key, while only the extracted name is
		// used to find the authenticator whose password-change ability becomes the value.
		for (String authenticatorString : authManager.getAuthenticatorNames(optionIndex)) {
			String authenticatorName = AuthenticationManager.getAuthenticatorName(authenticatorString);
			boolean canChangePassword = authManager.getAuthenticator(authenticatorName).allowsPasswordChanges();
			reply.mapping.put(authenticatorString, canChangePassword);
		}
		// A missing user, which only the all branch lets through, is reported as using the hashed
		// stored password authenticator.
		if (user == null) {
			reply.active = HashedStoredPasswordAuthenticator.AUTHENTICATOR_NAME;
		} else {
			String authenticator = user.getAuthenticator();
			String authenticatorName = AuthenticationManager.getAuthenticatorName(authenticator);
			// active holds the display name for this user's authenticator string, which can differ
			// from the map keys; the base implementation returns just the identifier.
			reply.active = authManager.getAuthenticator(authenticatorName).getDisplayName(authenticator);
		}
		return reply;
	}

	/** Process a PUT request */
	private HttpResult processPutRequest(HttpQuery query, UserIndex index, ServerOptionIndex optionIndex)
			throws ServiceException, StorageException {
		User user = null;
		PasswordChangeRequest changeRequest = null;
		// Parsing and authentication share one try block, so a SolmeRioException from either
		// surfaces as InternalServiceException.
		try {
			changeRequest = JsonUtils.deserializeFromJsonWithNullCheck(query.getContent(),
					PasswordChangeRequest.class);

			// oldPassword needs to be set correctly for the user
			user = authManager.authenticate(changeRequest.username, changeRequest.oldPassword, index, optionIndex);
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
		// A wrong old password or an unknown username gives FAILURE rather than an exception, and
		// nothing is written.
		if (user == null) {
			return FAILURE;
		}

		// This check runs after authentication, so a wrong old password reports FAILURE even when
		// newPassword is empty.
		if (StringUtils.isEmpty(changeRequest.newPassword)) {
			throw new InternalServiceException("Cannot set empty password!");
		}

		// permission has to be granted
		getPermissions().checkUserEdit(getUser(), user);

		// refetch object from index as the user object does not contain all
		// information
		user = index.getValue(user.getUsername());

		// authenticator must give permission (e.g. non external)
		String authenticatorName = AuthenticationManager.getAuthenticatorName(user.getAuthenticator());
		IUserAuthenticator authenticator = authManager.getAuthenticator(authenticatorName);

		// Only authenticators that allow password changes produce a new string; AuthenticatorBase
		// defaults to false, so for example DenyAll always ends in FAILURE. For the hashed stored
		// authenticator, the new string carries a fresh salt and the iteration count.
		if (authenticator.allowsPasswordChanges()) {
			user.setAuthenticator(authenticator.generateNewAuthenticator(changeRequest.newPassword));
			// This is the only write the service makes; the updated user is stored through setUser
			// together with the message broker.
			index.setUser(user, getServiceInfo().getMessageBroker());
			return SUCCESS;
		}
		return FAILURE;
	}

	/**
	 * An object sent by the client to change a user's password.
	 */
	private static class PasswordChangeRequest {

		/** The user's name */
		public String username;

		/** The old password */
		public String oldPassword;

		/** The new password */
		public String newPassword;
	}

	/** Used to sent the authenticator mapping */
	@ExportToJavaScript
	private static class AuthenticatorMappingReply {

		/** Maps authenticators to their ability to deal with password changes */
		public Map<String, Boolean> mapping = new HashMap<>();

		/** The currently active authenticator or null */
		public String active = null;
	}
}
