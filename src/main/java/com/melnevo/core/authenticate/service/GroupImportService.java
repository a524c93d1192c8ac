/*
 * Imports a single group from a configured remote authentication server, relying on
 * AuthenticationToolServiceBase for the permission check, parameter checks, provider lookup and
 * serialization. Its only own step is building the provider's group import strategy, which the
 * base class then runs with the option, group, user and worker indices and the message broker.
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
 * Performs group import for a remote server.
 */
@ASolmeRioService(id = "import-group", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
	@ASolmeRioServiceDoc(description = "Service for importing Melnevo groups from a remote server.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String> containing names of imported users from the imported group", description = "Imports one group from a remote server.")
@ASolmeRioServiceParameterDocs({
		// The base class checks only server-name and server-type before the strategy is built; the
		// group parameter is not validated there.
		@ASolmeRioServiceParameterDoc(name = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_NAME, required = true, description = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_NAME, required = true, description = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = "group", required = true, description = "The name of the group that should be imported.") })
public class GroupImportService extends AuthenticationToolServiceBase {

	/** {@inheritDoc} */
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider toolProvider,
																		  String serverName,
																		  ServerOptionIndex optionIndex)
			throws StorageException, BadRequestException {
		// The external credentials index is opened per request and passed along with the option
		// index, server name and logger. The provider, not this class, decides which concrete
		// strategy is returned for the resolved tool type.
		return toolProvider.createGroupImportStrategy(optionIndex,
				openIndexGlobal(ExternalCredentialsIndex.INDEX_NAME, ExternalCredentialsIndex.class, null), serverName,
				getLogger());
	}
}
