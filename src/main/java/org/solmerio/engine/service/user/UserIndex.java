package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BinaryOperator;

import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index for users.
 */
@AIndex(name = UserIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BACKUP })
public class UserIndex extends SerializationBasedValueIndexBase<User> implements
		IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "users";

	/** Constructor. */
	public UserIndex(IStore store) {
		super(store);
	}

	/** Get the users for the given group. */
	public List<User> getUsers(UserGroup group) throws StorageException {
		return getValues(new ArrayList<String>(group.getUserNames()));
	}

	@Override
	public User getValue(String key) throws StorageException {
		// Keys are stored lower-cased, so every read override lower-cases its keys too.
		return super.getValue(key.toLowerCase());
	}

	@Override
	public List<User> getValues(List<String> keys) throws StorageException {
		return super.getValues(StringUtils.lowercaseList(keys));
	}

	@Override
	public List<User> getValues(List<String> keys, boolean forceExistence)
			throws StorageException {
		return super.getValues(StringUtils.lowercaseList(keys), forceExistence);
	}

	/** This method must not be called. Use {@link #setUser(User, IMessageBroker)} instead. */
	@Override
	public void setValue(String key, User value) {
		// All plain write and remove methods fail, so every write goes through setUser. setUser
		// lower-cases the key, checks the user limit and clears session caches.
		CCSMAssert.fail("This method may not be called! Use setValue(User) instead.");
	}

	/** Clears the cache for a user after a modification. */
	private static void clearCachesForUser(User user, IMessageBroker messageBroker) {
		AuthenticationRequestHandler.invalidateSessionCacheForUser(user.getUsername(), messageBroker);
	}

	/**
	 * Method for storing entries. Should be used instead of {@link #setValue(String, User)}.
	 */
	public void setUser(User user, IMessageBroker messageBroker) throws StorageException {
		PairList<String, User> lowerCaseCopy = new PairList<>();
		lowerCaseCopy.add(user.getUsername().toLowerCase(), user);
		// The union keeps a re-saved enabled user from counting twice. With 10 enabled users,
		// saving one of them counts 10, and a new user counts 11 even if disabled.
		Set<String> users = CollectionUtils.unionSet(lowerCaseCopy.extractFirstList(), getEnabledUsers());
		// The check runs before the write, so an over-limit save stores nothing.
		performUserLimitCheck(users.size());
		// This calls super, because this class's own setValues override fails.
		super.setValues(lowerCaseCopy);
		clearCachesForUser(user, messageBroker);
	}

	/**
	 * Removes the user with the given name and invalidates its session cache.
	 *
	 * @see #setUser(User, IMessageBroker)
	 */
	public void removeUser(String username, IMessageBroker messageBroker) throws StorageException {
		// This calls super, because this class's removeValue override fails.
		super.removeValue(username.toLowerCase());
		AuthenticationRequestHandler.invalidateSessionCacheForUser(username.toLowerCase(), messageBroker);
	}

	/** This method must not be called. Use {@link #removeUser(String, IMessageBroker)} instead. */
	@Override
	public void removeValue(String key) {
		CCSMAssert.fail("This method may not be called! Use removeUser() instead.");
	}

	/** This method must not be called. Use {@link #removeUser(String, IMessageBroker)} instead. */
	public void removeValues(List<String> keys) {
		CCSMAssert.fail("This method may not be called! Use removeUser() instead.");
	}

	/** This method must not be called. Use {@link #setUser(User, IMessageBroker)} instead. */
	@Override
	public void setValues(PairList<String, User> keysAndValues) {
		CCSMAssert.fail("This method may not be called! Use setUser() instead.");
	}

	/** This method must not be called. Use {@link #setUser(User, IMessageBroker)} instead. */
	@Override
	public void setOrMergeValue(String key, User value,
			BinaryOperator<User> mergeFunction) {
		CCSMAssert.fail("This method may not be called! Use setUser() instead.");
	}

	/** This method must not be called. Use {@link #setUser(User, IMessageBroker)} instead. */
	public void setOrMergeValues(PairList<String, User> keysAndValues,
			BinaryOperator<User> mergeFunction) {
		CCSMAssert.fail("This method may not be called! Use setUser() instead.");
	}

	@Override
	public PairList<String, User> getEntriesStartingWith(String prefix)
		throws StorageException {

		// The prefix is lower-cased to match the stored lower-case keys.
		return super.getEntriesStartingWith(prefix.toLowerCase());
	}

	@Override
	public PairList<String, User> getEntriesStartingWith(List<String> prefixes)
		throws StorageException {

		return super.getEntriesStartingWith(StringUtils.lowercaseList(prefixes));
	}

	/** Throws an {@link StorageException} if the user limit is exceeded for the given number of users. */
	private static void performUserLimitCheck(int userCount) throws StorageException {
		if (LicenseManager.getInstance().isUserLimitExceeded(userCount)) {
			throw new StorageException("User limit exceeded");
		}
	}

	/** Returns the lower-cased names of the enabled users. */
	private Set<String> getEnabledUsers() throws StorageException {
		Set<String> enabledUsers = new HashSet<>();
		// This reads every user on each setUser call, so the cost grows with the index size.
		List<User> users = getAllEntries().extractSecondList();
		for (User user : users) {
			if (AuthenticationManager.getInstance().authenticatorAllowsLogin(user.getAuthenticator())) {
				enabledUsers.add(user.getUsername().toLowerCase());
			}
		}
		return enabledUsers;
	}

	/** Returns the number of enabled users in the index. */
	public int getEnabledUserCount() throws StorageException {
		return getEnabledUsers().size();
	}
}
