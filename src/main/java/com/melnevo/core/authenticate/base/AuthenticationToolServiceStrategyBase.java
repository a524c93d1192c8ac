/*
 * Base for authentication tool strategies that answer an HTTP query. Subclasses implement process,
 * which receives the query together with the option, group, user and worker indices and the
 * message broker, and returns the response object.
 */
package com.melnevo.core.authenticate.base;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class for authentication tool service strategies.
 * 
 */
public abstract class AuthenticationToolServiceStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends AuthenticationToolStrategyBase<ServerDescription> {

	/**
	 * Only passes the named server and logger up to the parent strategy; this class adds no state
	 * of its own.
	 */
	public AuthenticationToolServiceStrategyBase(
			NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/**
	 * Processes the request.
	 */
	public abstract Object process(HttpQuery query,
			ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
			UserIndex userIndex, WorkerIndex workerIndex,
			IMessageBroker messageBroker) throws AuthenticationToolServiceException, ServiceException, StorageException;
}
