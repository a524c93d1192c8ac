package com.melnevo.core.authenticate.base;

import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;

/** Base class of the providers of the strategies of an authentication tool. */
public abstract class AuthenticationToolProviderBase<ServerDescription extends ServerDescriptionBase>
		implements IAuthenticationToolProvider {

	/** {@inheritDoc} */
	@Override
	public abstract Class<ServerDescription> getServerDescriptionClass();

	/** {@inheritDoc} */
	@Override
	public List<String> getServerList(ServerOptionIndex optionIndex) throws StorageException {
		return AuthenticationToolUtils.getServerNames(getAuthenticationTool(), optionIndex);
	}

	/** Returns the configured server of the given name; fails if there is none. */
	protected NamedServer<ServerDescription> getServer(ServerOptionIndex optionIndex, String serverName)
			throws StorageException, BadRequestException {
		NamedServer<ServerDescription> server = ServerDescriptionBase.getServer(optionIndex, getAuthenticationTool(),
				getServerDescriptionClass(), serverName);
		if (server == null) {
			throw new BadRequestException(getAuthenticationTool() + " server '" + serverName + "' is not configured.");
		}
		return server;
	}
}
