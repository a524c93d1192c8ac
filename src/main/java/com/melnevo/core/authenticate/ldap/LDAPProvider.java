/*
 * Plugs LDAP into the generic authentication framework. For each job the framework asks for, it
 * resolves the named server through the base class's getServer and hands it, with the caller's
 * logger, to the matching LDAP strategy. Those jobs are user and group import, user and group
 * synchronization, a user import delegate, and user and group auto-completion. The server
 * description class and the EAuthenticationTool.LDAP tag tie this provider to
 * LDAPServerDescription options and to the same tool that LDAPAuthenticator reports. Each call
 * builds a new strategy object, and the provider keeps no state of its own.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolProviderBase;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.GroupSynchronizeStrategyBase;
import com.melnevo.core.authenticate.base.UserImportDelegateBase;
import com.melnevo.core.authenticate.base.UserImportStrategyBase;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;

import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.logging.ILogger;

/** An LDAP authentication tool provider */
public class LDAPProvider extends AuthenticationToolProviderBase<LDAPServerDescription> {

	@Override
	public UserImportStrategyBase<?> createUserImportStrategy(ServerOptionIndex optionIndex, String serverName,
			ILogger logger)
			throws StorageException, BadRequestException {
		// Exceptions from resolving the server propagate unchanged, so no strategy is created when
		// resolution fails.
		return new LDAPUserImportStrategy(getServer(optionIndex, serverName), logger);
	}

	@Override
	public GroupImportStrategyBase<?> createGroupImportStrategy(ServerOptionIndex optionIndex,
			IExternalCredentialsProvider credentialsProvider, String serverName, ILogger logger)
			throws StorageException, BadRequestException {
		// Unlike the TFS provider, the LDAP group strategies are constructed from the resolved
		// server and the logger alone.
		return new LDAPGroupImportStrategy(getServer(optionIndex, serverName), logger);
	}

	@Override
	public UserSynchronizeStrategyBase<?> createUserSynchronizeStrategy(ServerOptionIndex optionIndex,
			String serverName, ILogger logger) throws StorageException, BadRequestException {
		return new LDAPUserSynchronizeStrategy(getServer(optionIndex, serverName), logger);
	}

	@Override
	public GroupSynchronizeStrategyBase<?> createGroupSynchronizeStrategy(ServerOptionIndex optionIndex,
			IExternalCredentialsProvider credentialsProvider, String serverName, ILogger logger) throws StorageException, BadRequestException {
		return new LDAPGroupSynchronizeStrategy(getServer(optionIndex, serverName), logger);
	}

	@Override
	public UserImportDelegateBase<?> createUserImportDelegate(ServerOptionIndex optionIndex, String serverName,
			ILogger logger) throws StorageException, BadRequestException {
		return new LDAPUserImportDelegate(getServer(optionIndex, serverName), logger);
	}

	@Override
	public AutoCompletionStrategyBase<?> createUserAutoCompletionStrategy(ServerOptionIndex optionIndex,
			String serverName, ILogger logger) throws StorageException, BadRequestException {
		return new LDAPUserAutoCompletionStrategy(getServer(optionIndex, serverName), logger);
	}

	@Override
	public AutoCompletionStrategyBase<?> createGroupAutoCompletionStrategy(ServerOptionIndex optionIndex,
			IExternalCredentialsProvider credentialsProvider, String serverName, ILogger logger) throws StorageException, BadRequestException {
		return new LDAPGroupAutoCompletionStrategy(getServer(optionIndex, serverName), logger);
	}

	@Override
	public Class<LDAPServerDescription> getServerDescriptionClass() {
		// Matches the type argument given to AuthenticationToolProviderBase.
		return LDAPServerDescription.class;
	}

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		// The same tool value that LDAPAuthenticator passes to its base class.
		return EAuthenticationTool.LDAP;
	}

}
