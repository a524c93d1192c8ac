package org.solmerio.engine.service.permissions;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.IMessageListener;
import org.solmerio.engine.service.shared.data.User;

/** Caches the permissions of users. */
public class PermissionCache implements IMessageListener {

	/** The name of the channel used for distributed broadcast. */
	private static final String CHANNEL_NAME = PermissionCache.class
			.getSimpleName();

	/** The map from username to permissions for that user. */
	private final Map<String, UserPermissions> userPermissionsByUsername = new HashMap<String, UserPermissions>();

	/** The message broker used to broadcast changes to permissions. */
	private final IMessageBroker messageBroker;

	/**
	 * Constructor.
	 */
	/* package */PermissionCache(IMessageBroker messageBroker) {
		this.messageBroker = messageBroker;
		// Registering here makes this cache receive every message sent on CHANNEL_NAME, which is
		// the simple class name.
		this.messageBroker.registerListener(CHANNEL_NAME, this);
	}

	/** Retrieves the {@link UserPermissions} for a specific user. */
	/* package */synchronized UserPermissions getUserPermissions(User user) {
		// The cache is keyed by username. A miss returns null, so callers compute the permissions
		// and store them with setFeatureAccessInfo.
		return userPermissionsByUsername.get(user.getUsername());
	}

	/** Stores the {@link UserPermissions} for a specific user in the cache. */
	/* package */synchronized void setFeatureAccessInfo(User user,
			UserPermissions featureAccessInfo) {
		userPermissionsByUsername.put(user.getUsername(), featureAccessInfo);
	}

	/**
	 * Invalidates the cache. As a result, all cached permissions are cleared.
	 * This invalidation is broadcast via the message broker.
	 */
	/* package */synchronized void invalidateCache(String reasonMessage) {
		// The broadcast carries only the reason text, and receive ignores that text.
		messageBroker.sendMessage(CHANNEL_NAME, reasonMessage);
		// The local map is cleared regardless of how the broadcast goes.
		userPermissionsByUsername.clear();
	}

	/**
	 * Receives messages about invalidated cache.
	 */
	@Override
	public synchronized void receive(String message) {
		// Any message on the channel clears the whole cache.
		userPermissionsByUsername.clear();
	}
}
