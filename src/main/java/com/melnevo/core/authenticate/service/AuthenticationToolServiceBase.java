package com.melnevo.core.authenticate.service;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceStrategyBase;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Base class for authentication tool services. Contains common logic needed to
 * set up the needed strategy handlers.
 */
public abstract class AuthenticationToolServiceBase extends SolmeRioServiceBase {

	/**
	 * The parameter name for the "server-name"
	 */
	public static final String SERVER_NAME_PARAMETER_NAME = "server-name";

	/**
	 * The parameter description for the "server-name"
	 */
	public static final String SERVER_NAME_PARAMETER_DESCRIPTION = "The name of the remote server.";

	/**
	 * The parameter name for the "server-type"
	 */
	public static final String SERVER_TYPE_PARAMETER_NAME = "server-type";

	/**
	 * The parameter description for the "server-type"
	 */
	public static final String SERVER_TYPE_PARAMETER_DESCRIPTION = "The type of the remote server (e.g. ldap or crowd).";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query)
			throws InternalServiceException, ServiceException, StorageException {
		// Permissions and required parameters are checked before anything is read. A non-admin
		// caller is rejected first, and the lines below can rely on both server parameters being
		// present.
		checkPreconditions(query);

		String serverName = query.getStringParameter(SERVER_NAME_PARAMETER_NAME);
		// The type name is matched ignoring case, so "LDAP" and "ldap" pick the same tool. An
		// unknown name ends the request with a bad-request error before any index is opened.
		EAuthenticationTool authenticationTool = getAuthenticationTool(
				query.getStringParameter(SERVER_TYPE_PARAMETER_NAME));

		// All four global indexes are opened on every request, whichever strategy runs, because
		// the strategy's process call takes all of them.
		ServerOptionIndex optionIndex = openIndexGlobal("server-options", ServerOptionIndex.class, null);
		UserGroupIndex groupIndex = openIndexGlobal("user-groups", UserGroupIndex.class, null);
		UserIndex userIndex = openIndexGlobal("users", UserIndex.class, null);
		WorkerIndex workerIndex = openIndexGlobal("worker", WorkerIndex.class, null);

		IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(authenticationTool);

		// The strategy is created outside the try block, so a StorageException or
		// BadRequestException thrown while creating it reaches the caller unwrapped.
		AuthenticationToolServiceStrategyBase<?> serviceStrategy = getServiceStrategy(toolProvider, serverName,
				optionIndex);
		try {
			Object result = serviceStrategy.process(query, optionIndex, groupIndex, userIndex, workerIndex,
					getServiceInfo().getMessageBroker());
			return serializeObjectToHttp(result, query);
		} catch (AuthenticationToolServiceException e) {
			// Only failures reported by the authentication tool are turned into an internal error,
			// with the cause's message kept in parentheses. Other exceptions pass through
			// unchanged.
			throw new InternalServiceException(
					"Communication with authentication tool failed (" + e.getMessage() + ").",
					e);
		}
	}

	/**
	 * Checks permissions and the needed parameters for the service
	 *
	 * @throws ServiceException    if the permissions of the current user are not
	 *                             fulfilled
	 * @throws BadRequestException if the parameters are not set correctly
	 */
	private void checkPreconditions(HttpQuery query)
			throws ServiceException, StorageException, BadRequestException {
		getPermissions().checkAdminUsers();
		query.requireParameter(SERVER_NAME_PARAMETER_NAME);
		query.requireParameter(SERVER_TYPE_PARAMETER_NAME);
	}

	/**
	 * Returns the enum value of the authentication tool for a given string.
	 *
	 * @param authenticationToolName to search for
	 * @return the corresponding enum value
	 * @throws BadRequestException if the enum value does not exist
	 */
	private static EAuthenticationTool getAuthenticationTool(String authenticationToolName) throws BadRequestException {
		// This returns null when no constant matches, which the check below turns into a
		// bad-request error.
		EAuthenticationTool authenticationTool = EnumUtils.valueOfIgnoreCase(EAuthenticationTool.class,
				authenticationToolName);
		if (authenticationTool == null) {
			throw new BadRequestException("Authentication tool does not exist: " + authenticationToolName);
		}
		return authenticationTool;
	}

	/**
	 * Creates a service strategy for the given authentication tool that can be used
	 * to perform the request.
	 */
	protected abstract AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider toolProvider,
																				   String serverName,
																				   ServerOptionIndex optionIndex)
			throws StorageException, BadRequestException;

}
