/*
 * Serves a group synchronization request by scheduling a background job rather than synchronizing
 * inline. The subclass chooses which trigger class runs. The server name and group are packed into
 * one job parameter, and success is returned as soon as the job is queued.
 */
package com.melnevo.core.authenticate.base;

import java.util.Optional;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Abstract base class for asynchronous group synchronization logic.
 */
public abstract class AsynchronousGroupSynchronizeStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends GroupSynchronizeStrategyBase<ServerDescription> {

	/** Delimiter between server name and group name in the job parameter */
	public static final String DELIMITER = ":";

	public AsynchronousGroupSynchronizeStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	public Object process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
			UserIndex userIndex, WorkerIndex workerIndex) throws StorageException, BadRequestException {
		// A request without server-name fails here, before any job is scheduled.
		query.requireParameter("server-name");

		String serverName = query.getStringParameter("server-name");
		// A missing group selects the all-groups marker. For example, server-name=corp with no
		// group yields the job parameter "corp:#ALL_GROUPS#".
		String groupName = Optional.ofNullable(query.getStringParameter("group"))
				.orElse("#ALL_GROUPS#");

		JobDescriptor triggerServiceJob = new JobDescriptor("##maintenance##",
				getTriggerClass(), null, serverName + DELIMITER + groupName);
		// The job runs later, so the SUCCESS returned below only means it was queued, not that
		// synchronization succeeded.
		workerIndex.scheduleExternalJob(triggerServiceJob);

		return SolmeRioServiceBase.SUCCESS;
	}

	/** Returns the trigger that should be executed for synchronization. */
	protected abstract Class<? extends PrivilegedTriggerBase> getTriggerClass();

}
