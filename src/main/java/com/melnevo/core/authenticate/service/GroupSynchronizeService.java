/*
 * Synchronizes groups against a configured remote authentication server: all of them, or, per the
 * method docs, a single one named by the optional group parameter. Request handling is inherited
 * from AuthenticationToolServiceBase. It validates the request, opens the shared indices and runs
 * the strategy returned by getServiceStrategy, wrapping tool communication errors as
 * InternalServiceException.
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
 * Performs group synchronization for a remote server.
 */
@ASolmeRioService(id = "synchronize-groups", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for synchronizing all groups in Melnevo with a remote server.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String> containing names of synchronized groups or String with the synchronized group name", description = "Synchronizes all groups with a remote server. Will also automatically update all users in the groups."
		+ "In case groups are deleted on the server, the process will remove all users (and additional remote server information) from them, but will not delete them, in order to preserve access rights."
		+ "Supports synchronization of a single group.")
@ASolmeRioServiceParameterDocs({
		// Unlike the other two entries, the group entry omits required. It names its parameter
		// through GROUP_PARAMETER_NAME, so the docs and any code using the constant share one
		// spelling.
		@ASolmeRioServiceParameterDoc(name = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_NAME, required = true, description = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_NAME, required = true, description = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = GroupSynchronizeService.GROUP_PARAMETER_NAME, description = "The name of that group that should be synchronized.")
})
public class GroupSynchronizeService extends AuthenticationToolServiceBase {

	/**
	 * The parameter name for the "group"
	 */
	public static final String GROUP_PARAMETER_NAME = "group";

	/** {@inheritDoc} */
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider toolProvider,
																		  String serverName,
																		  ServerOptionIndex optionIndex)
			throws StorageException, BadRequestException {
		// The call has the same shape as the group import strategy call: option index, a freshly
		// opened external credentials index, server name and logger. This class never reads the
		// group parameter itself; the whole query reaches the strategy through the base class's
		// process call.
		return toolProvider.createGroupSynchronizeStrategy(optionIndex,
				openIndexGlobal(ExternalCredentialsIndex.INDEX_NAME, ExternalCredentialsIndex.class, null), serverName,
				getLogger());
	}
}
