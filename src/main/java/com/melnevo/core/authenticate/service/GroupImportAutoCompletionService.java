/*
 * Serves group-name auto-completion for a configured remote authentication server by plugging the
 * provider's group auto-completion strategy into AuthenticationToolServiceBase.process. The base
 * class checks admin rights and the server-name and server-type parameters, resolves the provider
 * and opens the shared indices, then calls getServiceStrategy. The strategy built here runs the
 * request, and its result is serialized as the response.
 */
package com.melnevo.core.authenticate.service;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceStrategyBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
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
 * Returns a list of groups provided by the remote system based on a given
 * input.
 */
@ASolmeRioService(id = "group-auto-completion", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for providing group name auto-completion suggestions.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The suggested group names.", description = "Returns a list of suggested group names for auto-completion.")
@ASolmeRioServiceParameterDocs({
		// These parameter docs reuse the base class constants, so the documented names match what
		// process reads. Of the three parameters, only server-name and server-type are enforced by
		// the base class's checkPreconditions.
		@ASolmeRioServiceParameterDoc(name = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_NAME, required = true, description = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_NAME, required = true, description = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = "input", required = true, description = "The current input that should be auto-completed.") })
public class GroupImportAutoCompletionService extends AuthenticationToolServiceBase {

	/** {@inheritDoc} */
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider toolProvider,
																		  String serverName,
																		  ServerOptionIndex optionIndex)
			throws StorageException, BadRequestException {
		// Unlike the user strategies, the group strategies also get the external credentials
		// index, which is opened here on each call. A StorageException from opening it propagates
		// unwrapped, because the base class catches only AuthenticationToolServiceException, and
		// only around strategy.process.
		return toolProvider.createGroupAutoCompletionStrategy(optionIndex,
				openIndexGlobal(ExternalCredentialsIndex.INDEX_NAME, ExternalCredentialsIndex.class, null), serverName,
				getLogger());
	}
}
