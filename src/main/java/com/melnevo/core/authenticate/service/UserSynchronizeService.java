/*
 * Synchronizes users against a configured remote authentication server by giving
 * AuthenticationToolServiceBase the provider's user synchronize strategy. The base class validates
 * the request, opens the option, group, user and worker indices, runs the strategy with the
 * message broker and serializes what it returns.
 */
package com.melnevo.core.authenticate.service;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceStrategyBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Performs user synchronization for a remote server.
 */
@ASolmeRioService(id = "synchronize-users", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for synchronizing all users in Melnevo with a remote server.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String> names of updated users", description = "Synchronizes all users with a remote server.")
@ASolmeRioServiceParameterDocs({
		// Only the two base parameters are documented, and both are ones checkPreconditions
		// requires, so any request that passes those checks has every parameter listed here.
		@ASolmeRioServiceParameterDoc(name = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_NAME, required = true, description = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_NAME, required = true, description = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_DESCRIPTION) })
public class UserSynchronizeService extends AuthenticationToolServiceBase {

	/** {@inheritDoc} */
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider toolProvider,
																		  String serverName,
																		  ServerOptionIndex optionIndex)
			throws StorageException, BadRequestException {
		// The strategy is built from the option index, server name and logger. If its process
		// later throws an AuthenticationToolServiceException, the base class rethrows it as an
		// InternalServiceException with the original message embedded.
		return toolProvider.createUserSynchronizeStrategy(optionIndex, serverName, getLogger());
	}
}
