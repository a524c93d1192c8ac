/*
 * Handles a user or group import request by reading the requested name from the query. It hands
 * that name, with the indices and message broker, to the subclass's performImport. Subclasses
 * choose the parameter name through getUserOrGroup and decide what the import returns.
 */
package com.melnevo.core.authenticate.base;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base strategy for handling a request to import a user or group
 * 
 */
public abstract class ImportStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends AuthenticationToolServiceStrategyBase<ServerDescription> {

	public ImportStrategyBase(NamedServer<ServerDescription> server,
			ILogger logger) {
		super(server, logger);
	}

	@Override
	public Object process(HttpQuery query, ServerOptionIndex optionIndex,
			UserGroupIndex groupIndex, UserIndex userIndex,
			WorkerIndex workerIndex, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, ServiceException, StorageException {
		// The name is read as an argument before performImport runs, so a query lacking the
		// parameter fails with a bad request and nothing is imported. The indices are passed in a
		// different order than process receives them.
		return performImport(query, groupIndex, userIndex, optionIndex,
				getUserOrGroupNameParameter(query), messageBroker);
	}

	protected abstract Object performImport(HttpQuery query,
			UserGroupIndex groupIndex, UserIndex userIndex,
			ServerOptionIndex optionIndex, String userOrGroupName, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, ServiceException, StorageException;

	/** Returns the query parameter holding the requested user or group name. */
	protected String getUserOrGroupNameParameter(HttpQuery query)
			throws BadRequestException {
		// getUserOrGroup is called for both lines. For example, a subclass returning group makes
		// the query require and read the group parameter.
		query.requireParameter(getUserOrGroup());
		return query.getStringParameter(getUserOrGroup());
	}

	/** Which is being queried for "user" or "group" */
	protected abstract String getUserOrGroup();

}
