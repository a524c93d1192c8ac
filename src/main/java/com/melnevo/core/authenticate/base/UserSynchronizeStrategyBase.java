package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.IUserAuthenticator;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/** Base class of the strategies that update the users of a server with the data the server has of them. */
public abstract class UserSynchronizeStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends AuthenticationToolServiceStrategyBase<ServerDescription> {

	/** Constructor. */
	public UserSynchronizeStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} Synchronizes all users of the server and returns the names of the updated ones. */
	@Override
	public Object process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
			UserIndex userIndex, WorkerIndex workerIndex, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, StorageException {
		return synchronizeUsers(optionIndex, userIndex, getUsersForServer(userIndex));
	}

	/**
	 * Returns the users that log in with this server, or with the authenticator of the tool without naming a
	 * server.
	 */
	public List<User> getUsersForServer(UserIndex userIndex) throws StorageException {
		String authenticator = getAuthenticatorIdentifier() + IUserAuthenticator.SEPARATOR + getServer().getName();
		return CollectionUtils.filter(userIndex.getAllEntries().extractSecondList(),
				user -> authenticator.equals(user.getAuthenticator())
						|| getAuthenticatorIdentifier().equals(user.getAuthenticator()));
	}

	/**
	 * Synchronizes the given users and returns the names of the updated ones. Users the server no longer
	 * knows are logged and left as they are.
	 */
	public List<String> synchronizeUsers(ServerOptionIndex optionIndex, UserIndex userIndex, List<User> users)
			throws AuthenticationToolServiceException, StorageException {
		List<String> updatedUsers = new ArrayList<>();
		for (User user : users) {
			Optional<String> updatedUser = synchronizeUser(optionIndex, userIndex, user);
			if (updatedUser.isPresent()) {
				updatedUsers.add(updatedUser.get());
			} else {
				getLogger().warn("User " + user.getUsername() + " no longer exists on " + getServer().getName());
			}
		}
		return updatedUsers;
	}

	/** Updates the user; returns its name, or empty if the server does not know it. */
	protected abstract Optional<String> synchronizeUser(ServerOptionIndex optionIndex, UserIndex userIndex, User user)
			throws AuthenticationToolServiceException, StorageException;

	/** Returns the identifier of the authenticator the users of this server log in with. */
	protected abstract String getAuthenticatorIdentifier();
}
