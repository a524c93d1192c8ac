package org.solmerio.engine.service.permissions;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;

/**
 * Changes permissions on behalf of the current user, e.g. makes the user the
 * owner of an object the user created.
 */
public class PermissionModifier {

	/** The permissions of the current user. */
	private final ServicePermissions permissions;

	/** Constructor. */
	public PermissionModifier(ServicePermissions permissions) {
		this.permissions = permissions;
	}

	/** Makes the current user the owner of the object of the given scope. */
	public void makeCurrentUserOwner(EBasicPermissionScope permissionScope, String instanceId)
			throws StorageException {
		permissions.makeCurrentUserOwner(permissionScope, instanceId);
	}
}
