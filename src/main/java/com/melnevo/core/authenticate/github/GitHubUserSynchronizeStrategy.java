package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * The actual synchronization of users for GitHub organizations.
 */
public class GitHubUserSynchronizeStrategy extends UserSynchronizeStrategyBase<GitHubOrganizationDescription> {

	/**
	 * Creates a new strategy for importing users of the given organization.
	 */
	public GitHubUserSynchronizeStrategy(NamedServer<GitHubOrganizationDescription> organization, ILogger logger) {
		super(organization, logger);
	}

	/**
	 * Create or synchronize the data of a user.
	 * <p>
	 * If the user exists with a different authenticator, then that user will <b>not</b> be updated.
	 */
	@Override
	protected Optional<String> synchronizeUser(ServerOptionIndex optionIndex, UserIndex userIndex, User user)
			throws AuthenticationToolServiceException, StorageException {
		Optional<User> updatedUser = GitHubUtils.updateOrImportUser(user.getUsername(), getServer(), optionIndex,
				userIndex);
		return updatedUser.map(User::getUsername);
	}

	@Override
	protected String getAuthenticatorIdentifier() {
		return "GitHubOAuth";
	}

}
