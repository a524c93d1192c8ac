package com.melnevo.core.authenticate.base;

import java.util.Optional;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A strategy that runs the synchronization of a group asynchronously, useful
 * for long running synchronizations.
 * 
 * Synchronizations are scheduled as external jobs created with
 * {@link JobDescriptor#createMaintenanceTriggerWithParameter(Class, String)}.
 * The parameter passed to the trigger is encoded like
 * {@code server-name:group-name}. The trigger class to execute is provided by
 * {@link #getTriggerClass()}.
 */
public abstract class AsynchronousGroupSynchronizeStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends GroupSynchronizeStrategyBase<ServerDescription> {

	/** Service parameter encoding the server name. */
	public static final String SERVER_NAME_PARAMETER_NAME = "server-name";

	/** Service parameter encoding the ServerDescription class. */
	public static final String SERVER_TYPE_PARAMETER_NAME = "server-type";

	/** Separator between server name and group name in the trigger parameter. */
	public static final String DELIMITER = ":";

	public AsynchronousGroupSynchronizeStrategyBase(
			NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	public Object process(HttpQuery query, ServerOptionIndex optionIndex,
			UserGroupIndex groupIndex, UserIndex userIndex,
			WorkerIndex workerIndex, IMessageBroker messageBroker)
			throws StorageException, BadRequestException {
		// Only the server name is mandatory. A missing group parameter becomes ALL_GROUPS, so the
		// job synchronizes every group of that server.
		query.requireParameter(SERVER_NAME_PARAMETER_NAME);
		String serverName = query.getStringParameter(SERVER_NAME_PARAMETER_NAME);
		String groupName = Optional.ofNullable(
				query.getStringParameter(GROUP_PARAMETER_NAME))
				.orElse(ALL_GROUPS);

		// The job parameter joins server and group with DELIMITER. For example, server "main" with
		// no group gives "main:#ALL_GROUPS#".
		workerIndex.getExternalSchedulingAccess().scheduleExternalJob(
				JobDescriptor.createMaintenanceTriggerWithParameter(
						getTriggerClass(),
						serverName + DELIMITER + groupName));

		// SUCCESS is returned as soon as the job is scheduled. It does not wait for the
		// synchronization to run or succeed.
		return SolmeRioServiceBase.SUCCESS;
	}

	/** Returns the trigger class that performs the synchronization. */
	protected abstract Class<? extends PrivilegedTriggerBase> getTriggerClass();
}
