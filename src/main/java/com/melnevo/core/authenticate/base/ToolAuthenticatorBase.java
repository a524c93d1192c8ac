/*
 * Base for authenticators backed by an external tool, each bound to one authentication tool and
 * description class. authenticate looks the named server up in the server option index and passes
 * it to the subclass. getAllNames lists every configured server of the tool, prefixed by the
 * authenticator identifier.
 */
package com.melnevo.core.authenticate.base;

import java.util.List;

import org.apache.log4j.Logger;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticatorBase;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** The base class for authenticators using external tools */
public abstract class ToolAuthenticatorBase<ServerDescription extends ServerDescriptionBase>
		extends AuthenticatorBase {

	private final Logger logger;
	private final EAuthenticationTool authenticationTool;
	private final Class<ServerDescription> serverDescriptionClass;

	public ToolAuthenticatorBase(Logger logger, EAuthenticationTool tool,
			Class<ServerDescription> serverDescriptionClass) {
		this.logger = logger;
		this.authenticationTool = tool;
		this.serverDescriptionClass = serverDescriptionClass;
	}

	@Override
	public boolean authenticate(User user, String password, String serverName,
			ServerOptionIndex optionIndex) throws StorageException {
		NamedServer<ServerDescription> server = ServerDescriptionBase.getServer(
				optionIndex, authenticationTool, serverDescriptionClass,
				serverName);
		// An unknown name or an empty description is logged and denies authentication without
		// calling the subclass.
		if (server == null || server.getDescription().isEmpty()) {
			logger.error("No matching server found with name " + serverName);
			return false;
		}

		return authenticate(server, user, password, optionIndex);
	}

	/** Authenticates a user against a given server. */
	protected abstract boolean authenticate(
			NamedServer<ServerDescription> server, User user, String password,
			ServerOptionIndex optionIndex) throws StorageException;

	@Override
	public List<String> getAllNames(ServerOptionIndex optionIndex)
			throws StorageException {
		// For example, identifier id with servers corp and backup yields id:corp and id:backup, in
		// the order the server names are returned.
		String prefix = getAuthenticatorIdentifier() + (":");
		List<String> names = getServerNames(optionIndex);
		return CollectionUtils.map(names, name -> {
			return prefix + name;
		});
	}

	private List<String> getServerNames(ServerOptionIndex optionIndex)
			throws StorageException {
		return AuthenticationToolUtils.getServerNames(authenticationTool,
				optionIndex);
	}

	@Override
	public String getDisplayName(String authentication) {
		// The authentication string is shown as it is, with no lookup.
		return authentication;
	}

}
