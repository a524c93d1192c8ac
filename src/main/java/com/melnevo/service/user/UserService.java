/*
 * Serves user records over GET, PUT and DELETE, dispatching on the HTTP method against the global
 * user index. GET returns one user by name or ':current', or the users visible to the caller, each
 * with its authenticator sanitized. PUT deserializes a user from the JSON body, resolves its
 * authenticator and optional newPassword against any stored user, checks create, edit and group
 * rights, syncs group memberships and the Gravatar hash, then stores it. DELETE takes a
 * comma-separated target, guards the Administrators group and the caller's own account, and
 * removes each user's group entries, session tokens, access key and record.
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
import org.solmerio.engine.service.permissions.PermissionLookup;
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

/** Backend service for retrieving user informations. */
@ASolmeRioService(id = "users/", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for retrieving user information.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<User>|User", description = "If no target is given, returns a list of all users. If the target is ':current', the current user is returned. If a specific user name is given, returns the user object for that name. If no user of that name is found, null is returned."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success'", description = "Creates a new user or overwrites an existing one. The query body must be a serialized user object."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string 'success'", description = "Deletes the user given after the slash.") })
public class UserService extends SolmeRioServiceBase {

	/** Target for returning the currently logged in user */
	protected static final String CURRENT_USER_TARGET = ":current";

	@Override
	public HttpResult process(HttpQuery query)
			throws StorageException, ServiceException {
		// The user index is opened once and passed to each handler; group, session and access-key
		// indexes are opened inside the handlers that need them.
		UserIndex index = openGlobalIndex(UserIndex.class, null);
		switch (query.getMethod()) {
		case GET:
			return processGetRequest(query, index);
		case PUT:
			return processPutRequest(query, index);
		case DELETE:
			return processDeleteRequest(query, index);
		default:
			// Any other method, such as POST, is rejected instead of being treated as a read.
			throw new MethodNotSupportedException(query);
		}
	}

	private HttpResult processDeleteRequest(HttpQuery query, UserIndex userIndex)
			throws ServiceException, StorageException {
		// The target holds one or more names, e.g. alice,bob gives [alice, bob].
		List<String> userNames = StringUtils
				.splitWithEscapeCharacter(query.getTarget(), ",");

		UserGroup adminGroup = openGlobalIndex(UserGroupIndex.class, null)
				.getValue("Administrators");
		// subtract leaves the administrators that are not being deleted; if none remain the whole
		// batch is refused before anything is removed. E.g. admins {alice, bob} with target
		// alice,bob,carol leaves nothing and the request fails.
		if (CollectionUtils.subtract(adminGroup.getUserNames(), userNames)
				.isEmpty()) {
			throw new InternalServiceException(
					"Can't delete all users of group Administrators.");
		}

		// Every name is checked before any user is touched, so a single missing DELETE right
		// aborts the batch with no deletions.
		checkDeletePermission(userNames);
		StringBuilder userDeletionStatus = new StringBuilder();
		for (String username : userNames) {
			// The caller's own name and unknown names are skipped with a note rather than failing,
			// so the other names in the batch are still deleted.
			if (getUser().getUsername().equals(username)) {
				userDeletionStatus
						.append(username + ": May not delete own user! \n");
				continue;
			}
			User user = userIndex.getValue(username);
			if (user == null) {
				userDeletionStatus
						.append(username + ": User does not exist!\n");
				continue;
			}
			// Data tied to the user is removed before the user record: group memberships, session
			// tokens, and the access key stored under the user name.
			UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class,
					null);
			UserGroupUtils.removeFromAllGroups(user, groupIndex, getLogger());
			SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class,
					null);
			sessionIndex.removeTokensForUser(username);
			AccessKeyIndex accessKeyIndex = openGlobalIndex(
					AccessKeyIndex.class, null);
			accessKeyIndex.removeValue(username);
			userIndex.removeUser(username, getServiceInfo().getMessageBroker());
		}

		// An empty status means no name was skipped and SUCCESS is returned; otherwise the skipped
		// names come back as plain text.
		return determineUsersOperationStatus(userDeletionStatus,
				"User deletion operation is ignored for following users");
	}

	private void checkDeletePermission(List<String> userNames)
			throws UnauthorizedException {
		// Throws on the first name lacking DELETE in the USERS scope, so later names are not
		// checked.
		PermissionLookup<EBasicPermission> permissionLookup = getPermissions()
				.getPermissionLookup(EBasicPermissionScope.USERS);

		for (String userName : userNames) {
			if (!permissionLookup.hasPermission(userName,
					EBasicPermission.DELETE)) {
				throw new UnauthorizedException("Can't delete user " + userName);
			}
		}
	}

	private static User getUserFromReqest(HttpQuery query)
			throws InternalServiceException {
		try {
			// A body that cannot be parsed is reported as an InternalServiceException rather than
			// as a bad request.
			return JsonUtils.deserializeFromJsonWithNullCheck(
					query.getContent(), User.class);
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

	/**
	 * Extracts 'newPassword' from the content of a PUT request (is ignored if
	 * not present)
	 */
	private static String getPassword(HttpQuery query)
			throws InternalServiceException {
		try {
			@SuppressWarnings("unchecked")
			Map<String, String> content = JsonUtils
					.deserializeFromJson(query.getContent(), Map.class);
			return content.get("newPassword");
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

	/** Updated or creates a new user in the index. */
	private HttpResult processPutRequest(HttpQuery query, UserIndex index)
			throws StorageException, ServiceException {
		User user = getUserFromReqest(query);
		String password = getPassword(query);
		// updatePassword loads the stored user and also settles user's authenticator; its null
		// result is what marks this PUT as a creation.
		User existingUser = updatePassword(index, user, password);
		if (existingUser == null) {
			// Creating needs CREATE_USERS plus EDIT on every group the new user joins.
			getPermissions().checkGlobalPermission(
					EGlobalPermission.CREATE_USERS);
			checkGroupEditPermissions(user.getGroupIds());
		} else {
			// Editing another account needs a user-edit check; editing one's own account skips it.
			if (!getUser().getUsername().equals(user.getUsername())) {
				getPermissions().checkUserEdit(getUser(), user);
			}
			// Both directions of the difference are checked, so leaving a group needs the same
			// EDIT right as joining. E.g. stored {a, b} and sent {b, c} checks a and c, not b.
			checkGroupEditPermissions(CollectionUtils.differenceSet(
					existingUser.getGroupIds(), user.getGroupIds()));
			checkGroupEditPermissions(CollectionUtils.differenceSet(
					user.getGroupIds(), existingUser.getGroupIds()));
		}

		// Memberships and the Gravatar hash are updated before the user is written; the
		// Administrators self-removal guard inside the first call can still abort the request at
		// this point.
		updateGroupMembershipsForUser(existingUser, user);
		updateGravatarHash(user);

		// reuse additional details of the existing user
		if (existingUser != null) {
			user.setAdditionalDetailsMap(
					existingUser.getAdditionalDetailsMap());
		}

		index.setUser(user, getServiceInfo().getMessageBroker());
		// Only a newly created user gets the caller recorded as owner in the USERS scope.
		if (existingUser == null) {
			getPermissions().makeCurrentUserOwner(EBasicPermissionScope.USERS,
					user.getUsername());
		}
		return SUCCESS;
	}

	private void checkGroupEditPermissions(Set<String> groupIds)
			throws UnauthorizedException {
		PermissionLookup<EBasicPermission> permissionLookup = getPermissions()
				.getPermissionLookup(EBasicPermissionScope.GROUPS);
		for (String group : groupIds) {
			// Throws on the first group without EDIT; an empty set passes with no checks.
			if (!permissionLookup.hasPermission(group, EBasicPermission.EDIT)) {
				throw new UnauthorizedException("Can't edit group" + group);
			}
		}
	}

	/**
	 * Sends info which users have been ignored by the operation.
	 */
	private static HttpResult determineUsersOperationStatus(
			StringBuilder userCreationStatus, String prefix) {
		// A non-empty builder means at least one name was skipped, and the text is returned with
		// the prefix in front.
		if (userCreationStatus.length() > 0) {
			return new HttpResult(EMimeType.PLAIN,
					prefix + ":\\n" + userCreationStatus.toString());
		} else {
			return SUCCESS;
		}
	}

	/** Sets the authenticator for a user using a new password. */
	private static void setAuthenticatorToUser(User user,
			IUserAuthenticator authenticator, String newPassword) {
		user.setAuthenticator(authenticator.generateNewAuthenticator(newPassword));
	}

	/**
	 * Updates all {@link UserGroup}s to which the given user belongs;
	 * non-existent groups are ignored.
	 */
	private void updateGroupMembershipsForUser(User existingUser, User newUser)
			throws StorageException, InternalServiceException {
		UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class,
				null);

		// Starts from the full new group set; for an existing user both sets are cut to the real
		// differences, and for a new user the remove set stays empty.
		Set<String> groupsToAdd = new HashSet<>(newUser.getGroupIds());
		Set<String> groupsToRemove = new HashSet<>();
		if (existingUser != null) {
			groupsToRemove = new HashSet<>(existingUser.getGroupIds());
			// The remove set is computed while groupsToAdd still holds the full new set. E.g.
			// stored {a, b} and sent {b, c} give remove {a} and then add {c}; with these two lines
			// swapped, remove would keep b.
			groupsToRemove.removeAll(groupsToAdd);
			groupsToAdd.removeAll(existingUser.getGroupIds());
		}

		// Only a caller editing their own account is blocked from leaving Administrators, and the
		// throw happens before any group is written.
		if (getUser().getUsername().equals(newUser.getUsername())
				&& groupsToRemove
						.contains("Administrators")) {
			throw new InternalServiceException("Users aren't allowed to remove "
					+ "themselves from the group Administrators.");
		}

		applyGroupMembershipUpdateForUser(newUser, userGroupIndex, groupsToAdd,
				groupsToRemove);
	}

	/**
	 * Does a membership update by adding groupsToAdd from group index and
	 * removing groupsToRemove from group index
	 */
	private void applyGroupMembershipUpdateForUser(User user,
			UserGroupIndex userGroupIndex, Set<String> groupsToAdd,
			Set<String> groupsToRemove) throws StorageException {
		for (String groupId : groupsToAdd) {
			// An unknown group ID yields null after being logged and is skipped rather than
			// rejected.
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
		// The permission cache is invalidated whenever either set was non-empty, even if every
		// group in it was skipped as unknown.
		if (!groupsToAdd.isEmpty() || !groupsToRemove.isEmpty()) {
			PermissionIndex.invalidatePermissionCache("Updating group "
					+ "memberships for user " + user.getUsername() + ".");
		}
	}

	private UserGroup extractGroup(String groupId, UserGroupIndex userGroupIndex,
			User user) throws StorageException {
		UserGroup group = userGroupIndex.getValue(groupId);
		if (group == null) {
			getLogger().error("Ignored non-existent group " + groupId
					+ " during updating group memberships for user " + user);
		}
		return group;
	}

	/**
	 * Updates the Gravatar hash of the given user.
	 */
	private static void updateGravatarHash(User user) {
		String emailAddress = user.getEmailAddress().trim().toLowerCase();
		String hash = Digester.createMD5Digest(emailAddress);
		user.setGravatarHash(hash.toLowerCase());
	}

	/**
	 * Updates the password (i.e. the authenticator) of a user. If password is
	 * not set the old password is retained. If password is set, the new user
	 * will get a new authenticator encoding the password. If the authenticator
	 * does not allow password changes, the corresponding password will be
	 * ignored silently.
	 */
	private static User updatePassword(UserIndex index, User user,
			String newPassword) throws StorageException, BadRequestException {
		// Three cases follow: no authenticator in the request keeps the stored one, a new user
		// gets one from updateAuthenticator, and an existing user's is only replaced when both old
		// and new authenticators allow password changes.
		User existingUser = index.getValue(user.getUsername());

		String authenticatorName = user.getAuthenticator();
		// With no authenticator name the password is ignored; a new user keeps an empty
		// authenticator, while an existing user gets the stored one.
		if (StringUtils.isEmpty(authenticatorName)) {
			if (existingUser != null) {
				user.setAuthenticator(existingUser.getAuthenticator());
			}
			return existingUser;
		}

		IUserAuthenticator authenticator = getUserAuthenticator(
				authenticatorName);

		if (existingUser == null) {
			updateAuthenticator(user, newPassword, null, authenticatorName,
					null, authenticator);
			return null;
		}

		IUserAuthenticator existingAuthenticator = getUserAuthenticator(
				existingUser.getAuthenticator());
		// If either side forbids password changes, the stored authenticator string is kept and
		// both the requested name and the password are dropped.
		if (existingAuthenticator.allowsPasswordChanges()
				&& authenticator.allowsPasswordChanges()) {
			// The stored string is reduced to a bare authenticator name so updateAuthenticator can
			// compare it with the requested name.
			String oldAuthenticatorName = AuthenticationManager
					.getAuthenticatorName(existingUser.getAuthenticator());
			updateAuthenticator(user, newPassword, existingUser,
					authenticatorName, oldAuthenticatorName, authenticator);
		} else {
			user.setAuthenticator(existingUser.getAuthenticator());
		}

		return existingUser;
	}

	/**
	 * Updates the user authenticator based on whether a new password is given
	 * and the authenticator supports password changes. Otherwise a changed
	 * authenticator name is taken over, or the existing user's authenticator
	 * is kept.
	 */
	private static void updateAuthenticator(User user, String newPassword,
			User existingUser, String newAuthenticatorString,
			String oldAuthenticatorString, IUserAuthenticator authenticator) {
		// First match wins: a non-empty password on a password-capable authenticator generates a
		// new authenticator; else a changed name on an authenticator without password changes is
		// copied as given; else the stored one is kept. On the existing-user path the
		// authenticator always allows password changes, so only the first and last branches apply
		// there; a new user has a null old name, so any name counts as changed.
		if (!StringUtils.isEmpty(newPassword)
				&& authenticator.allowsPasswordChanges()) {
			setAuthenticatorToUser(user, authenticator, newPassword);
		} else if (!newAuthenticatorString.equals(oldAuthenticatorString)
				&& !authenticator.allowsPasswordChanges()) {
			user.setAuthenticator(newAuthenticatorString);
		} else if (existingUser != null) {
			user.setAuthenticator(existingUser.getAuthenticator());
		}
	}

	private static IUserAuthenticator getUserAuthenticator(
			String authenticatorName) throws BadRequestException {
		AuthenticationManager authManager = AuthenticationManager.getInstance();
		IUserAuthenticator authenticator = authManager
				.getAuthenticator(authenticatorName);
		// A name that is not registered as a whole but contains a colon is retried with the bare
		// name derived from it.
		if (authenticator == null && authenticatorName.contains(":")) {
			authenticator = authManager.getAuthenticator(
					AuthenticationManager.getAuthenticatorName(authenticatorName));
		}
		if (authenticator == null) {
			throw new BadRequestException(
					"Unknown or unsupported authenticator: "
							+ authenticatorName);
		}
		return authenticator;
	}

	/** Returns UserInfo for the given user. */
	private HttpResult processGetRequest(HttpQuery query, UserIndex index)
			throws StorageException, ServiceException {
		String userName = query.getTarget();
		// An empty target lists users; ':current' means the caller; any other target is looked up
		// by name.
		if (userName.isEmpty()) {
			return serializeObjectToHttp(getUserList(index), query);
		}
		User user;
		if (userName.equals(CURRENT_USER_TARGET)) {
			user = getUser();
		} else {
			user = index.getValue(userName);
		}
		// An unknown name skips the VIEW check and null is serialized, so the reply for a missing
		// user carries null rather than an error.
		if (user != null) {
			getPermissions().checkBasicPermission(EBasicPermissionScope.USERS,
					user.getUsername(), EBasicPermission.VIEW);
		}

		sanitizeUser(user);
		return serializeObjectToHttp(user, query);
	}

	/** Returns a list of users. */
	private List<User> getUserList(UserIndex index) throws StorageException {
		// Only users visible to the caller are listed, each with its authenticator sanitized
		// before serialization.
		List<User> users = getPermissions().getVisibleUsers(index);
		for (User user : users) {
			sanitizeUser(user);
		}
		return users;
	}

	/** Sanitizes a deserialized User. */
	private static void sanitizeUser(User user) {
		// Null arrives from a GET for an unknown name and is passed through untouched.
		if (user == null) {
			return;
		}
		preventAuthLeakage(user);
	}

	/** Sanitizes the user's authenticator. */
	public static void preventAuthLeakage(User user) {
		// Replaces the authenticator with the manager's sanitized form on the object that is about
		// to be returned.
		user.setAuthenticator(AuthenticationManager.getInstance()
				.sanitizeAuthenticator(user.getAuthenticator()));
	}

	/** Resets the user's email address. */
	public static void preventEmailLeakage(User user) {
		user.setEmailAdress("");
	}
}
