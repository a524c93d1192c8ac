/*
 * Answers every import, synchronization and user-delegate request with a BadRequestException that
 * names the tool and the refused action, so a subclass overrides only the strategies its tool
 * supports. Auto-completion defaults to a strategy that suggests nothing, but it still resolves
 * the named server first, so an unconfigured name fails even though no names would be offered. The
 * server list and getServer both key on the tool returned by the subclass's getAuthenticationTool,
 * and getServer also needs its getServerDescriptionClass to read the option values.
 */
package com.melnevo.core.authenticate.base;

import java.util.List;

import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class of the providers of the strategies of an authentication tool. A tool whose users or groups can not be
 * imported or synchronized answers such requests as bad requests, and suggests no names.
 */
public abstract class AuthenticationToolProviderBase<ServerDescription extends ServerDescriptionBase>
		implements IAuthenticationToolProvider {

	/** {@inheritDoc} */
	@Override
	public abstract Class<ServerDescription> getServerDescriptionClass();

	/** {@inheritDoc} */
	@Override
	public List<String> getServerList(ServerOptionIndex optionIndex) throws StorageException {
		// Reads the tool's multi option (for LDAP, "auth.ldap") and returns its server names
		// sorted.
		return AuthenticationToolUtils.getServerNames(getAuthenticationTool(), optionIndex);
	}

	/** {@inheritDoc} */
	@Override
	public UserImportStrategyBase<?> createUserImportStrategy(ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException {
		// The exception is built by createNotSupportedException and thrown here, so callers always
		// get a BadRequestException and never a null strategy.
		throw createNotSupportedException("import users");
	}

	/** {@inheritDoc} */
	@Override
	public GroupImportStrategyBase<?> createGroupImportStrategy(ServerOptionIndex optionIndex,
			IExternalCredentialsProvider credentialsProvider, String serverName, ILogger logger) throws StorageException, BadRequestException {
		throw createNotSupportedException("import groups");
	}

	/** {@inheritDoc} */
	@Override
	public UserSynchronizeStrategyBase<?> createUserSynchronizeStrategy(ServerOptionIndex optionIndex,
			String serverName, ILogger logger) throws StorageException, BadRequestException {
		throw createNotSupportedException("synchronize users");
	}

	/** {@inheritDoc} */
	@Override
	public GroupSynchronizeStrategyBase<?> createGroupSynchronizeStrategy(ServerOptionIndex optionIndex,
			IExternalCredentialsProvider credentialsProvider, String serverName, ILogger logger) throws StorageException, BadRequestException {
		throw createNotSupportedException("synchronize groups");
	}

	/** {@inheritDoc} */
	@Override
	public UserImportDelegateBase<?> createUserImportDelegate(ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException {
		throw createNotSupportedException("import the users of other servers' groups");
	}

	/** {@inheritDoc} */
	@Override
	public AutoCompletionStrategyBase<?> createUserAutoCompletionStrategy(ServerOptionIndex optionIndex,
			String serverName, ILogger logger) throws StorageException, BadRequestException {
		// getServer runs before the strategy is created, so an unknown server name throws instead
		// of quietly yielding an empty suggestion list.
		return new EmptyAutoCompletionStrategy<>(getServer(optionIndex, serverName), logger);
	}

	/** {@inheritDoc} */
	@Override
	public AutoCompletionStrategyBase<?> createGroupAutoCompletionStrategy(ServerOptionIndex optionIndex,
			IExternalCredentialsProvider credentialsProvider, String serverName, ILogger logger) throws StorageException, BadRequestException {
		// The credentials provider is not used, because the empty strategy never contacts the
		// server.
		return new EmptyAutoCompletionStrategy<>(getServer(optionIndex, serverName), logger);
	}

	/** Creates the exception telling that the tool can not do the given action. */
	private BadRequestException createNotSupportedException(String action) {
		// The message starts with the tool's string form, giving text such as "<tool> servers can
		// not synchronize groups."
		return new BadRequestException(getAuthenticationTool() + " servers can not " + action + ".");
	}

	/** Returns the configured server of the given name; fails if there is none. */
	protected NamedServer<ServerDescription> getServer(ServerOptionIndex optionIndex, String serverName)
			throws StorageException, BadRequestException {
		// The lookup uses both the tool and the description class, so the same name configured
		// under another tool is not found here.
		NamedServer<ServerDescription> server = ServerDescriptionBase.getServer(optionIndex, getAuthenticationTool(),
				getServerDescriptionClass(), serverName);
		// A null result means no option value has this name; it is turned into a request error
		// rather than returned.
		if (server == null) {
			// For example, serverName "main" gives "... server 'main' is not configured."
			throw new BadRequestException(getAuthenticationTool() + " server '" + serverName + "' is not configured.");
		}
		return server;
	}
}
