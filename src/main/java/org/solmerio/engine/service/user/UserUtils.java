package org.solmerio.engine.service.user;

import java.util.HashMap;
import java.util.Optional;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.HashedStoredPasswordAuthenticator;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.PermissionUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;

/** Utility methods for dealing with users. */
public class UserUtils {

	/** System property name to force the creation of the admin user */
	private static final String FORCE_ADMIN_CREATION_PROPERTY = "com.melnevo.dev.force-create-admin";

	/** System property value to force the creation of the admin user */
	private static final boolean FORCE_ADMIN_CREATION = Boolean.getBoolean(
			FORCE_ADMIN_CREATION_PROPERTY);

	/** Name of administrator group. */
	public static final String ADMINISTRATOR_GROUP_NAME = "Administrators";

	/** Admin user name. */
	public static final String ADMIN_USER_NAME = "admin";

	/** Admin user password. */
	public static final String DEFAULT_ADMIN_USER_PASSWORD = "admin";

	/**
	 * Checks if the system already contains users. If not, a default admin user
	 * is created with the password "admin".
	 */
	public static void createDefaultUser(SchemaAwareStorageSystem storageSystem, IMessageBroker messageBroker)
			throws StorageException {

		// Check if users exist
		UserIndex userIndex = storageSystem.openGlobalIndex(
				UserIndex.class, null);

		UserGroupIndex groupIndex = storageSystem.openGlobalIndex(
				UserGroupIndex.class, null);

		PermissionIndex permissionIndex = storageSystem.openGlobalIndex(PermissionIndex.class,null);

		if (!userIndex.getAllKeys().isEmpty() && !FORCE_ADMIN_CREATION) {
			return;
		}


		String authenticatorIdentifier = new HashedStoredPasswordAuthenticator()
				.getAuthenticatorIdentifier()
				+ ":"
				+ HashedStoredPasswordAuthenticator
						.hash(DEFAULT_ADMIN_USER_PASSWORD);
		User user = new User(ADMIN_USER_NAME, "Default", "Administrator", "",
				authenticatorIdentifier);

		UserGroup adminGroup = groupIndex.getValue(ADMINISTRATOR_GROUP_NAME);
		if (adminGroup == null) {
			adminGroup = new UserGroup(ADMINISTRATOR_GROUP_NAME);
		}

		adminGroup.addUser(user);
		user.addGroup(adminGroup);

		userIndex.setUser(user, messageBroker);
		groupIndex.put(adminGroup);

		// create default roles and assign all permission to admin group
		PermissionUtils.createDefaultRoles(permissionIndex);
		PermissionUtils.assignAdminPermissions(adminGroup, permissionIndex);
	}

	/**
	 * Stores the default admin access key for the admin user.
	 */
	public static void createDefaultAdminToken(SchemaAwareStorageSystem storageSystem) throws StorageException {

		AccessKeyIndex accessKeyIndex = storageSystem.openGlobalIndex(AccessKeyIndex.class, null);
		accessKeyIndex.setValue(ADMIN_USER_NAME, ADMIN_USER_NAME);
	}

	/**
	 * Updates the user in the index. This method will ensure that some fields
	 * cannot be set or deleted from inside the client as they aren't shown
	 * there (like the email hash).
	 */
	public static void updateUserInIndex(UserIndex userIndex, User user,
			Optional<String> additionalDetailsField,
			IMessageBroker messageBroker) throws StorageException {
		User existingUser = userIndex.getValue(user.getUsername());
		if (existingUser != null) {
			user.setGravatarHash(existingUser.getGravatarHash());
			user.setGroupIds(existingUser.getGroupIds());
			user.setAliases(existingUser.getAliases());
			user.setUsesGravatar(existingUser.usesGravatar());

			HashMap<String, String> details = existingUser.getAdditionalDetailsMap();
			if (additionalDetailsField.isPresent()) {
				details.remove(additionalDetailsField.get());
			}
			user.getAdditionalDetailsMap().putAll(details);
		}

		userIndex.setUser(user, messageBroker);
	}
}
