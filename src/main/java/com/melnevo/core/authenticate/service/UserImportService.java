/*
 * Imports one user from a configured remote authentication server. All request handling comes from
 * AuthenticationToolServiceBase, from the admin and parameter checks through provider lookup and
 * index opening to serializing the strategy's result. This class only chooses the provider's user
 * import strategy.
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
 * Performs user import for a remote server.
 */
@ASolmeRioService(id = "import-user", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for importing Melnevo users from a remote server.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The name of the imported user.", description = "Imports one user from a remote server. ")
@ASolmeRioServiceParameterDocs({
		// The user parameter is not among those checkPreconditions requires; only server-name and
		// server-type are enforced before the strategy is built.
		@ASolmeRioServiceParameterDoc(name = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_NAME, required = true, description = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_NAME, required = true, description = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = "user", required = true, description = "The name of the user that should be imported.") })
public class UserImportService extends AuthenticationToolServiceBase {

	/** {@inheritDoc} */
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider toolProvider,
																		  String serverName,
																		  ServerOptionIndex optionIndex)
			throws StorageException, BadRequestException {
		// The base class calls this after the provider is resolved and the indices are opened, and
		// before the strategy's process runs. The provider decides the concrete strategy for the
		// resolved tool type.
		return toolProvider.createUserImportStrategy(optionIndex, serverName, getLogger());
	}
}
