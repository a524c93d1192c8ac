package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class of the strategies that import a group from a server together with its users. Users the
 * server itself can not import are imported by the user servers named in its option.
 */
public abstract class GroupImportStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends ImportStrategyBase<ServerDescription> {

	/** Name of the parameter that names the group. */
	public static final String GROUP_PARAMETER_NAME = "group";

	/** Constructor. */
	public GroupImportStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} Returns the names of the imported users. */
	@Override
	protected Object performImport(HttpQuery query, UserGroupIndex groupIndex, UserIndex userIndex,
			ServerOptionIndex optionIndex, String groupName, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, StorageException, BadRequestException {
		return importGroup(findGroup(groupName), userIndex, groupIndex, optionIndex, messageBroker);
	}

	/**
	 * Imports the users of the group and stores the group with them as members. Returns the names of the
	 * imported users, sorted.
	 */
	public List<String> importGroup(UserGroup group, UserIndex userIndex, UserGroupIndex groupIndex,
			ServerOptionIndex optionIndex, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, StorageException, BadRequestException {
		Set<String> importedUsers = new HashSet<>();
		ListMap<NamedServer<ServerDescription>, String> usersByServer = getUsersInGroup(group, optionIndex);
		for (NamedServer<ServerDescription> server : usersByServer.getKeys()) {
			for (String userName : usersByServer.getCollection(server)) {
				Optional<User> user = updateOrImportUser(userName, server, userIndex, optionIndex, messageBroker);
				if (!user.isPresent()) {
					user = AuthenticationToolUtils.importUserWithDelegates(getServer().getDescription(), userName,
							userIndex, optionIndex, messageBroker, getLogger());
				}
				if (user.isPresent()) {
					importedUsers.add(user.get().getUsername());
				} else {
					getLogger().warn("User " + userName + " of group " + group.getName() + " could not be imported.");
				}
			}
		}

		UserGroup existingGroup = groupIndex.getValue(group.getName());
		group.setUserNames(importedUsers);
		if (existingGroup == null) {
			UserGroupUtils.addToGroup(group, importedUsers, userIndex, messageBroker);
		} else {
			UserGroupUtils.updateGroupMembership(existingGroup, group, userIndex, messageBroker);
		}
		groupIndex.put(group);

		List<String> result = new ArrayList<>(importedUsers);
		result.sort(String::compareTo);
		return result;
	}

	/** Returns the group of the given name on the server; fails if there is none. */
	protected abstract UserGroup findGroup(String groupName) throws AuthenticationToolServiceException;

	/** Returns the names of the members of the group, by the server that can import them. */
	protected abstract ListMap<NamedServer<ServerDescription>, String> getUsersInGroup(UserGroup group,
			ServerOptionIndex optionIndex) throws AuthenticationToolServiceException;

	/** Imports or updates a member of a group; empty if the server can not import the user. */
	protected abstract Optional<User> updateOrImportUser(String userName, NamedServer<ServerDescription> server,
			UserIndex userIndex, ServerOptionIndex optionIndex, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, StorageException;

	/** {@inheritDoc} */
	@Override
	protected String getUserOrGroup() {
		return GROUP_PARAMETER_NAME;
	}
}
