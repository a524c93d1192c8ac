/*
 * Provides the TFS-backed strategies for the authentication framework. Each factory method first
 * resolves the named TfsAuthorizationServerDescription through the base class's getServer. The
 * group-related factories (group import, group synchronization and group auto-completion) also
 * look up the server's stored account credentials through the given credentials provider and pass
 * them into the strategy. They fail with BadRequestException when no usable credentials exist. The
 * user-side factories pass only the server and logger, and user auto-completion gets the generic
 * empty strategy.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AuthenticationToolProviderBase;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.EmptyAutoCompletionStrategy;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.GroupSynchronizeStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserImportDelegateBase;
import com.melnevo.core.authenticate.base.UserImportStrategyBase;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;

import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.logging.ILogger;

public class TfsAuthorizationProvider
		extends AuthenticationToolProviderBase<TfsAuthorizationServerDescription> {

	@Override
	public UserImportStrategyBase<?> createUserImportStrategy(ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(optionIndex, serverName);
		return new TfsUserImportStrategy(server, logger);
	}

	@Override
	public GroupImportStrategyBase<?> createGroupImportStrategy(ServerOptionIndex optionIndex,
			IExternalCredentialsProvider credentialsProvider, String serverName, ILogger logger)
			throws StorageException, BadRequestException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(optionIndex, serverName);
		// Credentials are resolved before the strategy is constructed, so a missing or incomplete
		// account aborts the request before any strategy exists.
		return new TfsGroupImportStrategy(server, getCredentials(server, credentialsProvider), logger);
	}

	@Override
	public UserSynchronizeStrategyBase<?> createUserSynchronizeStrategy(ServerOptionIndex optionIndex,
			String serverName, ILogger logger) throws StorageException, BadRequestException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(optionIndex, serverName);
		// User synchronization needs no account credentials here, unlike group synchronization
		// below.
		return new TfsUserSynchronizeStrategy(server, logger);
	}

	@Override
	public GroupSynchronizeStrategyBase<?> createGroupSynchronizeStrategy(ServerOptionIndex optionIndex,
			IExternalCredentialsProvider credentialsProvider, String serverName, ILogger logger)
			throws StorageException, BadRequestException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(optionIndex, serverName);
		// Same credential check as group import, so both group jobs fail the same way for an
		// unusable account.
		return new TfsGroupSynchronizeStrategy(server, getCredentials(server, credentialsProvider), logger);
	}

	@Override
	public UserImportDelegateBase<?> createUserImportDelegate(ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(optionIndex, serverName);
		return new TfsUserImportDelegate(server, logger);
	}

	@Override
	public AutoCompletionStrategyBase<?> createUserAutoCompletionStrategy(ServerOptionIndex optionIndex,
			String serverName, ILogger logger) throws StorageException, BadRequestException {
		// User names get no suggestions from TFS, so the generic empty strategy is returned and no
		// credentials are looked up on this path.
		return new EmptyAutoCompletionStrategy<>(getServer(optionIndex, serverName), logger);
	}

	@Override
	public AutoCompletionStrategyBase<?> createGroupAutoCompletionStrategy(ServerOptionIndex optionIndex,
			IExternalCredentialsProvider credentialsProvider, String serverName, ILogger logger)
			throws StorageException, BadRequestException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(optionIndex, serverName);
		return new TfsGroupAutoCompletionStrategy(server, getCredentials(server, credentialsProvider), logger);
	}

	@Override
	public Class<TfsAuthorizationServerDescription> getServerDescriptionClass() {
		return TfsAuthorizationServerDescription.class;
	}

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		// Matches the tool reported by TfsAuthorizationServerDescription.
		return EAuthenticationTool.TFS;
	}

	private static AccountCredentialsOption getCredentials(
			NamedServer<TfsAuthorizationServerDescription> server,
			IExternalCredentialsProvider credentialsProvider) throws StorageException, BadRequestException {
		// getAccountCredentials returns null both when no account with that name is registered and
		// when the registered account has an empty URL, so both cases raise the error below.
		AccountCredentialsOption credentials = server.getDescription().getAccountCredentials(credentialsProvider);
		if (credentials == null) {
			// The message names the account from the server description, which shows which
			// registered credentials need to be created or completed.
			throw new BadRequestException(
					"Account '" + server.getDescription().accountCredentialsName + "' is not set up");
		}
		return credentials;
	}
}
