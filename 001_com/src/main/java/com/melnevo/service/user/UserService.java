/*
 * Handles GET, PUT and DELETE requests against the global user index, with process choosing a
 * handler by HTTP method. GET returns either every user visible to the caller or a single user
 * looked up by name or by ":current", with the authenticator sanitized before serialization. PUT
 * reads a user and an optional "newPassword" from the body, and updatePassword settles the
 * authenticator and returns the stored user. That return value decides between the create and edit
 * paths, so it must run before the permission checks, the group membership sync, the gravatar hash
 * and the final store. DELETE removes each named user from its groups, sessions, access keys and
 * the index, and collects a reason for each name it skips.
 */
package com.melnevo.service.user;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.IUserAuthenticator;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for retrieving, creating, updating and deleting users.
 */
@ASolmeRioService(id = "users/", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for retrieving user information.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<User>|User", description = "If no target is given, returns a list of all users."
				+ " If the target is ':current', the current user is returned. If a specific user name is given, returns the user object for that name. If no user of that name is found, null is returned."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success'", description = "Creates a new user or overwrites an existing one. The query body must be a serialized user object."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string 'success'", description = "Deletes the user given after the slash."),
		}
)
public class UserService extends SolmeRioServiceBase {

	/** Target name for the currently logged in user. */
	protected static final String CURRENT_USER_TARGET = ":current";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// The one user index opened here is passed to every handler, so reads and writes within a
		// request go through the same index object.
		UserIndex index = openGlobalIndex(UserIndex.class, null);

		// Any method other than GET, PUT or DELETE is rejected with MethodNotSupportedException
		// before any index work.
		switch (query.getMethod()) {
		case GET:
			return processGetRequest(query, index);
		case PUT:
			return processPutRequest(query, index);
		case DELETE:
			return processDeleteRequest(query, index);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Processes a delete request */
	private HttpResult processDeleteRequest(HttpQuery query, UserIndex userIndex)
			throws ServiceException, StorageException {
		// The target holds a comma-separated list of names in which the separator can be escaped,
		// so "alice,bob" yields two names.
		List<String> userNames = StringUtils.splitWithEscapeCharacter(query.getTarget(), ",");

		UserGroup adminGroup = openGlobalIndex(UserGroupIndex.class, null)
				.getValue("Administrators");
		// If removing the requested names from the Administrators members leaves nothing, the
		// whole request fails before anything is deleted. With admins {alice, bob}, the target
		// "alice,bob" leaves {} and throws, while "alice" leaves {bob} and proceeds.
		if (CollectionUtils.subtract(adminGroup.getUserNames(), userNames).isEmpty()) {
			throw new InternalServiceException("Can't delete all users of group Administrators.");
		}

		// DELETE permission is checked for every name before the loop, so one unauthorized name
		// aborts the request with no partial deletion.
		getPermissions().checkBasicPermissionForAll(EBasicPermissionScope.USERS, userNames, EBasicPermission.DELETE);

		StringBuilder userDeletionStatus = new StringBuilder();
		for (String username : userNames) {
			// The caller's own name is skipped with a status line instead of failing, so the other
			// names in the list are still deleted.
			if (getUser().getUsername().equals(username)) {
				userDeletionStatus.append(username + ": May not delete own user! \n");
				continue;
			}

			// Unknown names are recorded in the status text rather than thrown, so they do not
			// stop deletion of the remaining users.
			User user = userIndex.getValue(username);
			if (user == null) {
				userDeletionStatus.append(username + ": User does not exist!\n");
				continue;
			}

			// Cleanup runs in this order: group memberships, session tokens, access keys, and
			// finally the user record itself, which is removed with the message broker.
			UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);
			UserGroupUtils.removeFromAllGroups(user, groupIndex, getLogger());

			openGlobalIndex(SessionIndex.class, null).removeTokensForUser(username);
			openGlobalIndex(AccessKeyIndex.class, null).removeValue(username);
			userIndex.removeUser(username, getServiceInfo().getMessageBroker());
		}
		// Returns SUCCESS when no name was skipped; otherwise returns a plain-text result that
		// puts the prefix before the collected per-user reasons.
		return determineUsersOperationStatus(userDeletionStatus, "User deletion operation is ignored for following users");
	}

	/** Returns a user object from the query's body. */
	private static User getUserFromReqest(HttpQuery query) throws InternalServiceException {
		try {
			// Any deserialization failure of the body is wrapped in an InternalServiceException.
			User user = JsonUtils.deserializeFromJsonWithNullCheck(query.getContent(), User.class);
			return user;
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

	/** Returns the password from the query or null if there is none. */
	private static String getPassword(HttpQuery query) throws InternalServiceException {
		try {
			@SuppressWarnings("unchecked")
			Map<String, String> content = JsonUtils.deserializeFromJson(query.getContent(), Map.class);
			return content.get("newPassword");
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

	/** Processes a put request */
	private HttpResult processPutRequest(HttpQuery query, UserIndex index)
			throws StorageException, ServiceException {
		User user = getUserFromReqest(query);
		String password = getPassword(query);
		// A null result means no user with this name exists yet, which selects the create path
		// below.
		User existingUser = updatePassword(index, user, password);

		if (existingUser == null) {
			// Creating a user needs the global CREATE_USERS permission and EDIT permission on
			// every group the new user lists.
			getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_USERS);
			checkGroupEditPermissions(user.getGroupIds());
		} else {
			// A user editing their own record skips checkUserEdit, but the group checks below
			// still apply.
			if (getUser().getUsername().equals(user.getUsername())) {
				// everybody can edit himself
			} else {
				// user and existing user have the same user name, as the existing user was looked up by it
				getPermissions().checkUserEdit(getUser(), user);
			}

			// EDIT permission is only needed for groups whose membership actually changes. With
			// existing {a, b} and new {b, c}, the first check covers {a} and the second covers
			// {c}.
			checkGroupEditPermissions(CollectionUtils.differenceSet(existingUser.getGroupIds(), user.getGroupIds()));
			checkGroupEditPermissions(CollectionUtils.differenceSet(user.getGroupIds(), existingUser.getGroupIds()));
		}
		// Runs on both paths. With no existing user, every group listed in the request is treated
		// as an addition.
		updateGroupMembershipsForUser(existingUser, user);

		// The gravatar hash is recomputed from the email address on every PUT, so any hash sent in
		// the request is overwritten.
		updateGravatarHash(user);
		if (existingUser != null) {
			// For an existing user, the additional details map from the stored record replaces
			// whatever the request carried.
			user.setAdditionalDetailsMap(existingUser.getAdditionalDetailsMap());
		}
		index.setUser(user, getServiceInfo().getMessageBroker());

		// Only a newly created user gets the caller set as its owner, and this happens after the
		// user has been stored.
		if (existingUser == null) {
			getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.USERS,
					user.getUsername());
		}

		return SUCCESS;
	}

	private void checkGroupEditPermissions(Set<String> groupIds)
			throws UnauthorizedException {
		// Requires EDIT permission in the GROUPS scope for every id in the set and throws
		// UnauthorizedException otherwise.
		getPermissions().checkBasicPermissionForAll(EBasicPermissionScope.GROUPS, groupIds, EBasicPermission.EDIT);
	}

	private static HttpResult determineUsersOperationStatus(StringBuilder userCreationStatus, String prefix) {
		if (userCreationStatus.length() > 0) {
			return new HttpResult(EMimeType.PLAIN, prefix + ":\\n" + userCreationStatus.toString());
		} else {
			return SUCCESS;
		}
	}

	/** Changes the authenticator to the new authenticator. */
	private static void setAuthenticatorToUser(User user, IUserAuthenticator authenticator,
			String newPassword) {
		// The stored authenticator value is produced by the authenticator from the plain new
		// password.
		user.setAuthenticator(authenticator.generateNewAuthenticator(newPassword));
	}

	/**
	 * Updates group membership for a user. Only groups with an id that are included as string in the user's
	 * getGroupIds() will contain the user after this method was called.
	 */
	private void updateGroupMembershipsForUser(User existingUser, User newUser)
			throws StorageException, InternalServiceException {
		UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class, null);

		// The change is computed as a delta: groups to add are the new ids minus the existing
		// ones, and groups to remove are the existing ids minus the new ones. With existing {a, b}
		// and new {b, c}, c is added and a is removed.
		Set<String> groupsToAdd = new HashSet<>(newUser.getGroupIds());
		Set<String> groupsToRemove = new HashSet<>();
		if (existingUser != null) {
			groupsToRemove = new HashSet<>(existingUser.getGroupIds());
			groupsToRemove.removeAll(groupsToAdd);

			groupsToAdd.removeAll(existingUser.getGroupIds());
		}

		// Users may not drop themselves from Administrators. Only the computed removal set is
		// checked, so keeping the group while changing others is allowed.
		if (getUser().getUsername().equals(newUser.getUsername())) {
			if (groupsToRemove.contains("Administrators")) {
				throw new InternalServiceException("Users aren't allowed to remove themselves from the group Administrators.");
			}
		}

		applyGroupMembershipUpdateForUser(newUser, userGroupIndex, groupsToAdd, groupsToRemove);
	}

	/**
	 * Applies the add/remove operations to the groups for the given user name.
	 */
	private void applyGroupMembershipUpdateForUser(User user, UserGroupIndex userGroupIndex,
			Set<String> groupsToAdd, Set<String> groupsToRemove) throws StorageException {
		// Each group is fetched, changed and written back on its own; ids with no stored group are
		// skipped after extractGroup logs them.
		for (String groupId : groupsToAdd) {
			UserGroup group = extractGroup(groupId, userGroupIndex, user);
			if (group != null) {
				group.addUser(user);
				userGroupIndex.put(group);
			}
		}

		for (String groupId : groupsToRemove) {
			UserGroup group = extractGroup(groupId, userGroupIndex, user);
			if (group != null) {
				group.removeUser(user);
				userGroupIndex.put(group);
			}
		}

		// The permission cache is invalidated whenever either set is non-empty, even if every
		// listed group turned out to be missing.
		if (!groupsToAdd.isEmpty() || !groupsToRemove.isEmpty()) {
			PermissionIndex.invalidatePermissionCache("Updating group memberships for user " + user.getUsername()
					+ ".");
		}
	}

	/** Gets group for user update */
	private UserGroup extractGroup(String groupId, UserGroupIndex userGroupIndex, User user)
			throws StorageException {
		// An unknown group id logs an error and returns null, so the caller skips it instead of
		// failing the whole update.
		UserGroup group = userGroupIndex.getValue(groupId);
		if (group == null) {
			getLogger().error(
					"Ignored non-existent group " + groupId + " during updating group memberships for user " + user);
		}
		return group;
	}

	/** Sets the hash of the gravatar md5 hash of the users email address. */
	private static void updateGravatarHash(User user) {
		String emailAddress = user.getEmailAddress().trim().toLowerCase();
		String hash = Digester.createMD5Digest(emailAddress);
		user.setGravatarHash(hash.toLowerCase());
	}

	/**
	 * Updates the authenticator of the given user. If no authenticator is given, the existing one is kept. If
	 * both the existing and the new authenticator allow password changes, the new password supplied in the
	 * request is used to create a new authenticator if present.
	 *
	 * @return the user existing prior to executing this operation or null if user creation is required.
	 */
	private static User updatePassword(UserIndex index, User user, String newPassword)
			throws StorageException, BadRequestException {
		// The existing user is looked up by the username from the request; this lookup is also the
		// method's return value.
		User existingUser = index.getValue(user.getUsername());
		String authenticatorName = user.getAuthenticator();

		// If the request names no authenticator, an existing user keeps the stored one, a new user
		// keeps the empty value, and the password is ignored.
		if (StringUtils.isEmpty(authenticatorName)) {
			if (existingUser != null) {
				user.setAuthenticator(existingUser.getAuthenticator());
			}
			return existingUser;
		}

		// An unknown authenticator name throws BadRequestException before the user is changed.
		IUserAuthenticator authenticator = getUserAuthenticator(authenticatorName);

		// For a new user there is no old authenticator, so null is passed as the old name and any
		// authenticator name counts as changed.
		if (existingUser == null) {
			updateAuthenticator(user, newPassword, null, authenticatorName, null, authenticator);
			return null;
		}

		IUserAuthenticator existingAuthenticator = getUserAuthenticator(existingUser.getAuthenticator());

		// The request may change the authenticator only when both the old and the new
		// authenticator allow password changes; otherwise the stored authenticator is copied back
		// and the request's value is dropped.
		if (existingAuthenticator.allowsPasswordChanges() && authenticator.allowsPasswordChanges()) {
			String oldAuthenticatorName = AuthenticationManager.getAuthenticatorName(existingUser
					.getAuthenticator());
			updateAuthenticator(user, newPassword, existingUser, authenticatorName, oldAuthenticatorName,
					authenticator);
			return existingUser;
		}

		user.setAuthenticator(existingUser.getAuthenticator());
		return existingUser;
	}

	/** If needed, sets a new authenticator in the given user. */
	private static void updateAuthenticator(User user, String newPassword, User existingUser,
			String newAuthenticatorString, String oldAuthenticatorString, IUserAuthenticator authenticator) {
		// There are three cases. With a non-empty password and an authenticator that allows
		// changes, a new authenticator value is generated from the password. If the name differs
		// from the old one and the authenticator does not allow password changes, the name is
		// stored as given. Otherwise an existing user keeps the stored value.
		if (!StringUtils.isEmpty(newPassword) && authenticator.allowsPasswordChanges()) {
			setAuthenticatorToUser(user, authenticator, newPassword);
		} else if (!newAuthenticatorString.equals(oldAuthenticatorString) && !(authenticator.allowsPasswordChanges())) {
			user.setAuthenticator(newAuthenticatorString);
		} else {
			if (existingUser != null) {
				user.setAuthenticator(existingUser.getAuthenticator());
			}
		}

	}

	/** Gets authenticator for given authenticator name. */
	private static IUserAuthenticator getUserAuthenticator(String authenticatorName) throws BadRequestException {
		AuthenticationManager authManager = AuthenticationManager.getInstance();
		// The full string is tried first; if that fails and the string contains ':', the lookup is
		// retried with the name AuthenticationManager.getAuthenticatorName derives from it. If
		// both lookups fail, a BadRequestException is thrown.
		IUserAuthenticator authenticator = authManager.getAuthenticator(authenticatorName);
		if (authenticator == null && authenticatorName.contains(":")) {
			authenticator = authManager.getAuthenticator(AuthenticationManager.getAuthenticatorName(authenticatorName));
		}

		if (authenticator == null) {
			throw new BadRequestException("Unknown or unsupported authenticator: " + authenticatorName);
		}
		return authenticator;
	}

	/** Processes a get request */
	private HttpResult processGetRequest(HttpQuery query, UserIndex index)
			throws StorageException, ServiceException {
		// An empty target lists all visible users, ":current" resolves to the caller, and any
		// other value is looked up as a username.
		String userName = query.getTarget();
		if (userName.isEmpty()) {
			return serializeObjectToHttp(getUserList(index), query);
		}
		User user;
		if (userName.equals(CURRENT_USER_TARGET)) {
			user = getUser();
		} else {
			user = index.getValue(userName);
		}
		// The VIEW check runs only when a user was found, so an unknown name serializes null
		// without a permission check.
		if (user != null) {
			getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, user.getUsername(), EBasicPermission.VIEW);
		}
		// The authenticator is sanitized in place before serialization; sanitizeUser returns
		// immediately on null.
		sanitizeUser(user);
		return serializeObjectToHttp(user, query);
	}

	/** Returns a list of all users that can be seen by the current user based on the permission configuration */
	private List<User> getUserList(UserIndex index) throws StorageException {
		// Visibility filtering is left to the permission layer, and each returned user then has
		// its authenticator sanitized in place.
		List<User> users = getPermissions().getVisibleUsers(index);
		for (User user : users) {
			sanitizeUser(user);
		}
		return users;
	}

	/** Makes sure that any confidential information in the given user object is filtered out. */
	private static void sanitizeUser(User user) {
		if (user == null) {
			return;
		}

		preventAuthLeakage(user);
	}

	/** Prevents leakage of the user's {@link IUserAuthenticator}. */
	public static void preventAuthLeakage(User user) {
		// Changes the given object: its authenticator is replaced with the form returned by
		// AuthenticationManager.sanitizeAuthenticator.
		user.setAuthenticator(AuthenticationManager.getInstance().sanitizeAuthenticator(user.getAuthenticator()));
	}

	/** This method prevents leakage of the email-address to low-privileged users */
	public static void preventEmailLeakage(User user) {
		// Changes the given object by overwriting its email address with an empty string.
		user.setEmailAdress("");
	}

}
