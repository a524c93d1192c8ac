package com.melnevo.core.authenticate.base;

import java.util.List;

import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Creates the strategies that import and synchronize the users and groups of the servers of one
 * authentication tool. The server is given by the name of its server option.
 */
public interface IAuthenticationToolProvider {

	/** Creates the strategy that imports a user. */
	UserImportStrategyBase<?> createUserImportStrategy(ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException;

	/** Creates the strategy that imports a group with its users (with the accounts of the credentials provider). */
	GroupImportStrategyBase<?> createGroupImportStrategy(ServerOptionIndex optionIndex,
			IExternalCredentialsProvider credentialsProvider, String serverName, ILogger logger)
			throws StorageException, BadRequestException;

	/** Creates the strategy that synchronizes the users of the server. */
	UserSynchronizeStrategyBase<?> createUserSynchronizeStrategy(ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException;

	/** Creates the strategy that synchronizes the groups of the server (with the accounts of the credentials provider). */
	GroupSynchronizeStrategyBase<?> createGroupSynchronizeStrategy(ServerOptionIndex optionIndex,
			IExternalCredentialsProvider credentialsProvider, String serverName, ILogger logger)
			throws StorageException, BadRequestException;

	/** Creates the delegate that imports the users of groups of other tools' servers that name this server. */
	UserImportDelegateBase<?> createUserImportDelegate(ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException;

	/** Creates the strategy that suggests user names. */
	AutoCompletionStrategyBase<?> createUserAutoCompletionStrategy(ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException;

	/** Creates the strategy that suggests group names (with the accounts of the credentials provider). */
	AutoCompletionStrategyBase<?> createGroupAutoCompletionStrategy(ServerOptionIndex optionIndex,
			IExternalCredentialsProvider credentialsProvider, String serverName, ILogger logger)
			throws StorageException, BadRequestException;

	/** Returns the names of the configured servers of the tool. */
	List<String> getServerList(ServerOptionIndex optionIndex) throws StorageException;

	/** Returns the class of the server options of the tool. */
	Class<? extends ServerDescriptionBase> getServerDescriptionClass();

	/** Returns the tool. */
	EAuthenticationTool getAuthenticationTool();
}
