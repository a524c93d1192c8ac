/*
 * Lists the names of configured remote authentication servers, either for one tool type or for
 * every external type. process checks admin rights, opens the server option index and branches on
 * the optional server-type parameter. Without it, processListAllServers builds a map from
 * lower-cased tool name to server list; with it, processListServersOfType returns one list. Both
 * paths ask the tool's provider for its server list and serialize the result.
 */
package com.melnevo.core.authenticate.service;

import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Lists all available remote servers of a given type.
 */
@ASolmeRioService(id = "list-authentication-servers", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for listing configured authentication servers.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Either a List<String> containing names of available servers for a given type or a Map<String,List<String>> that maps server types to a list of available servers.", description = "Returns a list of all available authentication servers.")
@ASolmeRioServiceParameterDoc(name = ServerListService.SERVER_TYPE_PARAMETER_NAME, description = "The server type for which all servers should be listed. If not set all servers for all types are listed.")
public class ServerListService extends SolmeRioServiceBase {

	/**
	 * Parameter name for the server type
	 */
	public static final String SERVER_TYPE_PARAMETER_NAME = "server-type";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The admin check comes first, so a non-admin caller is rejected before any parameter is
		// read or index opened.
		getPermissions().checkAdminUsers();

		// This is null when the parameter is absent, which selects the list-all branch below.
		String serverType = query.getStringParameter(SERVER_TYPE_PARAMETER_NAME);
		// The index is opened through IndexUtils on the global storage system, not through
		// openIndexGlobal as in the base class. Both branches share this one index.
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());

		if (serverType == null) {
			return processListAllServers(query, optionIndex);
		}

		// Returns null when the value matches no EAuthenticationTool constant, and the next check
		// turns that into a bad request.
		EAuthenticationTool tool = EnumUtils.valueOfIgnoreCase(EAuthenticationTool.class, serverType);
		if (tool == null) {
			// This branch does not apply the isExternal filter used for the list-all branch, so
			// any resolvable tool type reaches its provider.
			throw new BadRequestException("Authentication tool '" + serverType + "' not supported!");
		}
		return processListServersOfType(query, optionIndex, tool);
	}

	/**
	 * Lists the servers of all external authentication tools, mapped by the
	 * lower-case tool name.
	 */
	private HttpResult processListAllServers(HttpQuery query, ServerOptionIndex optionIndex)
			throws StorageException {
		// Because this is a HashMap, the order of types in the serialized map is not fixed.
		Map<String, List<String>> serverLists = new HashMap<>();

		for (EAuthenticationTool serverType : EAuthenticationTool.values()) {
			// Non-external tool types are skipped and get no key. If no type is external, the
			// response is an empty map.
			if (serverType.isExternal()) {
				IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(serverType);
				// Keys are the enum constant names in lower case; for example, a constant named
				// FOO becomes the key foo.
				serverLists.put(serverType.name().toLowerCase(), toolProvider.getServerList(optionIndex));
			}
		}

		return serializeObjectToHttp(serverLists, query);
	}

	/**
	 * List all servers that are available for the given server type
	 */

	private HttpResult processListServersOfType(HttpQuery query, ServerOptionIndex optionIndex,
												EAuthenticationTool serverType)
			throws StorageException {
		IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(serverType);
		// The provider's list is serialized exactly as returned, with no sorting or filtering
		// here.
		List<String> serverNames = toolProvider.getServerList(optionIndex);
		return serializeObjectToHttp(serverNames, query);
	}
}
