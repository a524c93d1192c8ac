package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/** Base strategy for synchronizing existing groups */
public abstract class GroupSynchronizeStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends AuthenticationToolServiceStrategyBase<ServerDescription> {

	/**
	 * The name of the parameter containing the group name for the group to
	 * re-import.
	 */
	public static final String GROUP_PARAMETER_NAME = "group";

	/** Pseudo group name used to trigger re-import of all groups at once. */
	public static final String ALL_GROUPS = "#ALL_GROUPS#";

	/** Strategy for the import of groups, created lazily on first use. */
	private Supplier<GroupImportStrategyBase<ServerDescription>> groupImportStrategy = () -> {
		// This runs only on the first get(). It swaps the field for a constant supplier, so later
		// calls reuse the same strategy. Deferring creation avoids calling the abstract factory
		// while the subclass is still being constructed.
		GroupImportStrategyBase<ServerDescription> strategy = createGroupImportStrategy(
				getServer(), getLogger());
		groupImportStrategy = () -> strategy;
		return strategy;
	};

	public GroupSynchronizeStrategyBase(
			NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	public Object process(HttpQuery query, ServerOptionIndex optionIndex,
			UserGroupIndex groupIndex, UserIndex userIndex,
			WorkerIndex workerIndex, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, ServiceException, StorageException {
		// With a group parameter, only that group is synchronized and a one-element list is
		// returned. Without it, every group originating from this server is synchronized.
		String groupName = query.getStringParameter(GROUP_PARAMETER_NAME);
		if (groupName != null) {
			String synchronizedGroup = singleGroupSynchronize(optionIndex,
					groupIndex, userIndex, groupName, messageBroker);
			return Arrays.asList(synchronizedGroup);
		}
		return synchronizeAllGroups(optionIndex, groupIndex, userIndex, messageBroker);
	}

	private String singleGroupSynchronize(ServerOptionIndex optionIndex,
			UserGroupIndex groupIndex, UserIndex userIndex, String groupName, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, ServiceException, StorageException {
		// An unknown group name, or a group not originating from this server, is a bad request,
		// and nothing is changed.
		UserGroup group = groupIndex.getValue(groupName);
		if (group == null || !group.originatesFrom(
				getServer().getDescription().getAuthenticationTool(),
				getServer().getName())) {
			throw new BadRequestException("Group " + groupName + " not found!");
		}
		synchronizeGroup(optionIndex, groupIndex, userIndex, group,
				messageBroker);
		return group.getName();
	}

	/** Re-import all groups */
	public List<String> synchronizeAllGroups(ServerOptionIndex optionIndex,
			UserGroupIndex groupIndex, UserIndex userIndex, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, BadRequestException, StorageException {
		List<String> synchronizedGroups = new ArrayList<>();
		List<UserGroup> groups = getGroupsForServer(groupIndex);
		// A group that fails with an internal service error is logged and left out of the result,
		// and the loop continues. Any other exception aborts the loop, and groups already
		// synchronized keep their changes.
		for (UserGroup group : groups) {
			try {
				synchronizeGroup(optionIndex, groupIndex, userIndex, group,
						messageBroker);
				synchronizedGroups.add(group.getName());
			} catch (InternalServiceException e) {
				getLogger().warn(
						"Synchronizing group '" + group.getName() + "' failed.",
						e);
			}
		}
		return synchronizedGroups;
	}

	private List<UserGroup> getGroupsForServer(UserGroupIndex groupIndex)
			throws StorageException {
		// A group qualifies only if it matches both the tool and this server's name, so same-named
		// servers of different tools stay apart.
		return CollectionUtils.filter(
				groupIndex.getAllEntries().extractSecondList(),
				group -> group.originatesFrom(
						getServer().getDescription().getAuthenticationTool(),
						getServer().getName()));
	}

	/** Synchronize a single group. */
	protected void synchronizeGroup(ServerOptionIndex optionIndex,
			UserGroupIndex groupIndex, UserIndex userIndex, UserGroup group,
			IMessageBroker messageBroker)
			throws AuthenticationToolServiceException,
			InternalServiceException, BadRequestException, StorageException {
		// A group gone from the server loses all its users and is not re-imported.
		if (handleRemovedGroup(optionIndex, userIndex, group, messageBroker)) {
			return;
		}
		// The member list is cleared before the import, so afterwards the group holds only the
		// users the import adds. Members removed on the server are dropped this way.
		group.setUserNames(Collections.emptySet());
		groupImportStrategy.get().importGroup(group, userIndex, groupIndex,
				optionIndex, messageBroker);
	}

	/**
	 * Check whether the group that is to be synchronized exists in the
	 * descriptor server. If not it will clear the user list and return
	 * <code>true</code>. Otherwise it will return <code>false</code>.
	 */
	protected boolean handleRemovedGroup(ServerOptionIndex optionIndex,
			UserIndex userIndex, UserGroup group, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, StorageException {
		if (!groupExists(optionIndex, group)) {
			UserGroupUtils.removeAllUsers(group, userIndex, messageBroker);
			return true;
		}
		return false;
	}

	/**
	 * Returns whether a group exists with this name on this server.
	 */
	protected abstract boolean groupExists(ServerOptionIndex optionIndex,
			UserGroup group) throws AuthenticationToolServiceException, StorageException;

	/** Create an appropriate import strategy for this server description */
	protected abstract GroupImportStrategyBase<ServerDescription> createGroupImportStrategy(
			NamedServer<ServerDescription> server, ILogger logger);
}
