/*
 * Binds the GitHub tool to its server option, GitHubOrganizationDescription, and builds a user
 * synchronization strategy for a named organization.
 */
package com.melnevo.core.authenticate.github;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.logging.ILogger;

import com.melnevo.core.authenticate.base.AuthenticationToolProviderBase;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;

/**
 * The GitHub provider: its servers are GitHub organizations, whose members' names and e-mail addresses are
 * synchronized.
 */
public class GitHubProvider extends AuthenticationToolProviderBase<GitHubOrganizationDescription> {

	/** {@inheritDoc} */
	@Override
	public UserSynchronizeStrategyBase<?> createUserSynchronizeStrategy(ServerOptionIndex optionIndex,
			String serverName, ILogger logger) throws StorageException, BadRequestException {
		// Each call looks up the named organization in the option index and builds a fresh
		// strategy; StorageException and BadRequestException are not caught here and reach the
		// caller.
		return new GitHubUserSynchronizeStrategy(getServer(optionIndex, serverName), logger);
	}

	/** {@inheritDoc} */
	@Override
	public Class<GitHubOrganizationDescription> getServerDescriptionClass() {
		return GitHubOrganizationDescription.class;
	}

	/** {@inheritDoc} */
	@Override
	public EAuthenticationTool getAuthenticationTool() {
		// This is the same tool value GitHubOrganizationDescription returns, so the provider and
		// its server options agree.
		return EAuthenticationTool.GITHUB;
	}
}
