package org.solmerio.engine.service.permissions;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The permissions of a user in one scope (e.g. projects or user groups): the
 * permissions granted on all instances and those granted per instance.
 *
 * @param <P>
 *            the permission type
 */
public class PermissionLookup<P> implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The permissions granted on all instances. */
	private final Set<P> globalPermissions;

	/** The permissions granted per instance id. */
	private final Map<String, Set<P>> permissionsByInstance;

	/** Constructor. */
	public PermissionLookup(Set<P> globalPermissions, Map<String, Set<P>> permissionsByInstance) {
		this.globalPermissions = globalPermissions;
		this.permissionsByInstance = permissionsByInstance;
	}

	/** Returns the permissions on the instance (including those on all instances). */
	public Set<P> getPermissions(String instanceId) {
		Set<P> permissions = new HashSet<>(globalPermissions);
		Set<P> instancePermissions = permissionsByInstance.get(instanceId);
		if (instancePermissions != null) {
			permissions.addAll(instancePermissions);
		}
		return permissions;
	}

	/** Returns whether the permission is granted on the instance. */
	public boolean hasPermission(String instanceId, P permission) {
		return getPermissions(instanceId).contains(permission);
	}
}
