package org.solmerio.engine.service.user;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Performs operations on groups that also modify users. These helpers are
 * necessary to keep the relevant user fields (e.g. {@link User#getGroupIds()} in sync.
 */
public class UserGroupUtils {

	/** Removes the given user from all groups to which he is currently assigned.
	 * Note that this does not store the modified user in the user index.
	 */
	public static void removeFromAllGroups(User user, UserGroupIndex groupIndex, ILogger logger) throws StorageException {
		Set<String> groupIds = user.getGroupIds();
		// Groups missing from the index are logged and skipped. The user's group ids are cleared
		// either way.
		for (String groupId : groupIds) {
			UserGroup group = groupIndex.getValue(groupId);
			if (group != null) {
				group.removeUser(user);
				groupIndex.put(group);
			} else {
				logger.error("Group " + groupId + " not found in group index when removing user " + user + " from all groups");
			}
		}
		// This changes only the in-memory user. The caller must store it with UserIndex.setUser.
		user.setGroupIds(new HashSet<>());
		PermissionIndex.invalidatePermissionCache("Removing user + " + user.getUsername() + " from all groups.");
	}

	/**
	 * Updates the group membership for the passed group. The existing group
	 * instance is to be updated with a new instance having a new user set.
	 */
	public static void updateGroupMembership(UserGroup existingGroup, UserGroup newGroup, UserIndex userIndex,
			IMessageBroker messageBroker) throws StorageException {

		Set<String> oldUsernames = existingGroup.getUserNames();
		Set<String> newUsernames = newGroup.getUserNames();

		// Remove old group from users, to which it was (re)moved
		Set<String> removed = CollectionUtils.subtract(oldUsernames, newUsernames);
		for (String username : removed) {
			// Every username must exist in the user index; a missing one gives a null user here.
			User user = userIndex.getValue(username);
			user.removeGroup(existingGroup);
			userIndex.setUser(user, messageBroker);
		}

		// Add new (or renamed) group to users, to which it was (re)added
		Set<String> added = CollectionUtils.subtract(newUsernames, oldUsernames);
		addToGroup(newGroup, added, userIndex, messageBroker);

		// If group only was renamed, replace that in all affected users
		if (!existingGroup.getName().equals(newGroup.getName())) {
			// Kept users need updating only on a rename. Added users already received newGroup
			// above.
			Set<String> kept = CollectionUtils.intersectionSet(newUsernames, oldUsernames);
			for (String username : kept) {
				User user = userIndex.getValue(username);
				user.removeGroup(existingGroup);
				user.addGroup(newGroup);
				userIndex.setUser(user, messageBroker);
			}
		}

		// The cache is invalidated even when neither the name nor the members changed.
		PermissionIndex.invalidatePermissionCache("Group rename from " + existingGroup.getName() + " to " +
												  newGroup.getName() + " with group memebership update.");
	}

	/** Removes all users from the given group (and the group from all the users). */
	public static void removeAllUsers(UserGroup group, UserIndex userIndex, IMessageBroker messageBroker)
			throws StorageException {
		Set<String> usernames = group.getUserNames();
		for (String username : usernames) {
			User user = userIndex.getValue(username);
			user.removeGroup(group);
			userIndex.setUser(user, messageBroker);
		}

		PermissionIndex.invalidatePermissionCache("Removing all users from group + " + group.getName());
	}

	/** Adds all the given users to the group. */
	public static void addToGroup(UserGroup group, Set<String> userNames, UserIndex userIndex,
			IMessageBroker messageBroker) throws StorageException {
		// Each setUser runs the license user-limit check. An exception midway leaves earlier users
		// already stored.
		for (String username : userNames) {
			User user = userIndex.getValue(username);
			user.addGroup(group);
			userIndex.setUser(user, messageBroker);
		}
		PermissionIndex.invalidatePermissionCache("Adding users " + userNames + " to group " + group.getName());
	}
}
