package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ImmutablePair;

/**
 * Base class for trigger which synchronize users and groups with an authentication tool.
 */
public abstract class AuthenticationToolSynchronizeTriggerAutoBase extends OptionScheduledTriggerBase {
	@Override
	public void execute() throws StorageException {
		SchemaAwareStorageSystem globalStorage = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		ServerOptionIndex optionIndex = globalStorage.openIndex("server-options", ServerOptionIndex.class, null);
		UserGroupIndex groupIndex = globalStorage.openIndex("user-groups", UserGroupIndex.class, null);
		UserIndex userIndex = globalStorage.openIndex("users", UserIndex.class, null);
		try {
			synchronize(optionIndex, groupIndex, userIndex);
		} catch (AuthenticationToolServiceException | ServiceException e) {
			getLogger().error("Failed to synchronize with " + getAuthenticationTool() + " server " + getServerName()
					+ ": " + e.getMessage(), e);
		}
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	/** Returns the name of the server this auto trigger belongs to. */
	protected String getServerName() {
		String parameter = jobDescriptor.getParameter();
		CCSMAssert.isNotNull(parameter, "Trigger was not scheduled by an option!");

		ImmutablePair<String, String> nameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(parameter);
		return nameAndSelector.getSecond();
	}

	/** Returns the client component for communicating with the external tool. */
	protected abstract IAuthenticationToolProvider getToolProvider();

	/**
	 * Returns the description of the authentication tool that is synchronized.
	 */
	protected abstract EAuthenticationTool getAuthenticationTool();

	/** Returns the description class for the synchronized system. */
	protected abstract Class<? extends ServerDescriptionBase> getDescriptionClass();

	/**
	 * Performs the synchronization of remote with local groups and users.
	 * <p>
	 * Subclasses may overwrite to define their own synchronization logic.
	 * 
	 * @param optionIndex
	 *            The server option index.
	 * @param groupIndex
	 *            The user group index.
	 * @param userIndex
	 *            The user index.
	 */
	protected void synchronize(ServerOptionIndex optionIndex, UserGroupIndex groupIndex, UserIndex userIndex)
			throws AuthenticationToolServiceException, StorageException, ServiceException {
		synchronizeAllGroupsAndUsers(optionIndex, groupIndex, userIndex);
	}

	/** Synchronize all users and groups of the corresponding remote server. */
	protected void synchronizeAllGroupsAndUsers(ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
			UserIndex userIndex) throws AuthenticationToolServiceException, ServiceException, StorageException {
		GroupSynchronizeStrategyBase<?> strategy = getToolProvider().createGroupSynchronizeStrategy(optionIndex,
				IndexUtils.openExternalCredentialsIndex(IndexUtils.getGlobalPartition(rootStorageSystemProvider)),
				getServerName(), getLogger());
		strategy.synchronizeAllGroups(optionIndex, groupIndex, userIndex, messageBroker);
		synchronizeUsersWithoutRemoteGroup(optionIndex, groupIndex, userIndex);
	}

	/** Synchronizes users that have no remote group. */
	private void synchronizeUsersWithoutRemoteGroup(ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
			UserIndex userIndex) throws AuthenticationToolServiceException, ServiceException, StorageException {
		UserSynchronizeStrategyBase<?> strategy = getToolProvider().createUserSynchronizeStrategy(optionIndex,
				getServerName(), getLogger());

		List<User> users = getUsersWithoutGroup(groupIndex, strategy.getUsersForServer(userIndex));

		strategy.synchronizeUsers(optionIndex, userIndex, users);
	}

	/**
	 * Returns the subset of the given users that are not contained in any group with a remote group.
	 * 
	 * @param groupIndex
	 *            the group index
	 * @param users
	 *            the external users
	 */
	private static List<User> getUsersWithoutGroup(UserGroupIndex groupIndex, List<User> users)
			throws StorageException {
		List<User> filteredUsers = new ArrayList<>();
		for (User user : users) {
			if (!hasRemoteGroup(groupIndex, user)) {
				filteredUsers.add(user);
			}
		}
		return filteredUsers;
	}

	/**
	 * Checks whether this user is contained at least in one group with remote group.
	 */
	private static boolean hasRemoteGroup(UserGroupIndex groupIndex, User user) throws StorageException {
		return groupIndex.getGroupsForUser(user).stream().anyMatch(group -> group.getRemoteGroup() != null);
	}
}
