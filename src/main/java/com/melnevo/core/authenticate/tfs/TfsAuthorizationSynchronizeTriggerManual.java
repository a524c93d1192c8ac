/*
 * Runs an on-demand synchronization whose target is encoded in the job parameter. The parameter is
 * split at its last delimiter: the server name is the part before it and the group name the part
 * after it. If the group part equals ALL_GROUPS, the full group-and-user synchronization runs.
 * Otherwise the named group must already exist in the group index, and only that group is
 * re-imported through the TFS provider's group import strategy.
 */
package com.melnevo.core.authenticate.tfs;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

import com.melnevo.core.authenticate.base.AsynchronousGroupSynchronizeStrategyBase;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupSynchronizeStrategyBase;

/**
 * Synchronizes a group (or all groups and users) of a TFS authorization server on request; the job
 * parameter is "server name:group name" (see {@link AsynchronousGroupSynchronizeStrategyBase}).
 */
public class TfsAuthorizationSynchronizeTriggerManual extends TfsAuthorizationSynchronizeTriggerAuto {

	/** {@inheritDoc} */
	@Override
	protected String getServerName() {
		String parameter = jobDescriptor.getParameter();
		// Splitting at the last delimiter lets server names contain it but not group names; with
		// ':' as delimiter, "a:b:Devs" gives server "a:b". A parameter without a delimiter makes
		// substring(0, -1) throw StringIndexOutOfBoundsException.
		return parameter.substring(0, parameter.lastIndexOf(AsynchronousGroupSynchronizeStrategyBase.DELIMITER));
	}

	/** Returns the name of the group to synchronize. */
	private String getGroupName() {
		String parameter = jobDescriptor.getParameter();
		// Without a delimiter, lastIndexOf returns -1, so the whole parameter becomes the group
		// name.
		return parameter.substring(parameter.lastIndexOf(AsynchronousGroupSynchronizeStrategyBase.DELIMITER) + 1);
	}

	/** {@inheritDoc} */
	@Override
	protected void synchronize(ServerOptionIndex optionIndex, UserGroupIndex groupIndex, UserIndex userIndex)
			throws AuthenticationToolServiceException, StorageException, ServiceException {
		if (GroupSynchronizeStrategyBase.ALL_GROUPS.equals(getGroupName())) {
			synchronizeAllGroupsAndUsers(optionIndex, groupIndex, userIndex);
			return;
		}
		UserGroup group = groupIndex.getValue(getGroupName());
		if (group == null) {
			// An unknown group is reported as a bad request rather than creating it.
			throw new BadRequestException("Group " + getGroupName() + " not found!");
		}
		// The import strategy works with the external credentials index of the global partition
		// and the server name taken from the parameter.
		getToolProvider().createGroupImportStrategy(optionIndex,
				IndexUtils.openExternalCredentialsIndex(IndexUtils.getGlobalPartition(rootStorageSystemProvider)),
				getServerName(), getLogger()).importGroup(group,
				userIndex, groupIndex, optionIndex, messageBroker);
	}
}
