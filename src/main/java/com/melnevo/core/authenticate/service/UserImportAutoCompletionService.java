/*
 * Serves username auto-completion for a configured remote authentication server by supplying the
 * provider's user auto-completion strategy to AuthenticationToolServiceBase.process. The base
 * class performs the admin check, parameter checks, provider lookup, index opening, strategy run
 * and serialization.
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
 * Returns a list of users provided by the remote system based on a given
 * input.
 */
@ASolmeRioService(id = "user-auto-completion", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for providing username auto-completion suggestions.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The suggested usernames.", description = "Returns a list of suggested usernames for auto-completion.")
@ASolmeRioServiceParameterDocs({
		// Input is documented as required, but the base class's checkPreconditions requires only
		// server-name and server-type. So input is not checked before the strategy is built.
		@ASolmeRioServiceParameterDoc(name = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_NAME, required = true, description = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_NAME, required = true, description = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = "input", required = true, description = "The current input that should be auto-completed.") })
public class UserImportAutoCompletionService extends AuthenticationToolServiceBase {

	/** {@inheritDoc} */
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider toolProvider,
																		  String serverName,
																		  ServerOptionIndex optionIndex)
			throws StorageException, BadRequestException {
		// User strategies are created from the option index, server name and logger only; unlike
		// the group services, no external credentials index is opened. StorageException and
		// BadRequestException from here propagate unwrapped to the caller of process.
		return toolProvider.createUserAutoCompletionStrategy(optionIndex, serverName, getLogger());
	}
}
