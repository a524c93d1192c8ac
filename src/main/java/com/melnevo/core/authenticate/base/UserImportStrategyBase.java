package com.melnevo.core.authenticate.base;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class of the strategies that import a user from a server. A user that already exists is updated
 * and keeps its groups.
 */
public abstract class UserImportStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends ImportStrategyBase<ServerDescription> {

	/** Name of the parameter that names the user. */
	public static final String USER_PARAMETER_NAME = "user";

	/** Constructor. */
	public UserImportStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/**
	 * {@inheritDoc} Users the server does not know are imported from the user servers named in its option.
	 * Returns the name of the imported user.
	 */
	@Override
	protected Object performImport(HttpQuery query, UserGroupIndex groupIndex, UserIndex userIndex,
			ServerOptionIndex optionIndex, String userName, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, StorageException, BadRequestException {
		Optional<User> user = importUser(userName, userIndex, messageBroker);
		if (!user.isPresent()) {
			user = AuthenticationToolUtils.importUserWithDelegates(getServer().getDescription(), userName, userIndex,
					optionIndex, messageBroker, getLogger());
		}
		return user.orElseThrow(() -> new AuthenticationToolServiceException(
				"User " + userName + " not found on " + getServer().getName() + " or its user servers")).getUsername();
	}

	/** Retrieves the user from the server and stores it; empty if the server does not know the user. */
	public Optional<User> importUser(String userName, UserIndex userIndex, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, StorageException {
		Optional<User> user = retrieveUser(userName);
		if (!user.isPresent()) {
			return user;
		}
		User existingUser = userIndex.getValue(user.get().getUsername());
		if (existingUser != null) {
			user.get().setGroupIds(existingUser.getGroupIds());
		}
		userIndex.setUser(user.get(), messageBroker);
		return user;
	}

	/** Returns the user of the given name as the server describes it; empty if the server does not know it. */
	protected abstract Optional<User> retrieveUser(String userName) throws AuthenticationToolServiceException;

	/** {@inheritDoc} */
	@Override
	protected String getUserOrGroup() {
		return USER_PARAMETER_NAME;
	}
}
