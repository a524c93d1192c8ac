package org.solmerio.engine.service.permissions;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.IRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.lib.commons.string.StringUtils;

/** Holds existing user roles of the global and all projects. */
@ExportToJavaScript
public class RoleSchema implements Serializable {

	private static final long serialVersionUID = 1;

	/**
	 * Shared by all instances and keyed by readable name. If two basic roles had the same readable
	 * name, the one later in declaration order would replace the earlier one.
	 */
	private static final Map<String, EBasicRole> BASIC_ROLES = new HashMap<>();

	/**
	 * Keyed by readable name. The fixed admin role is never kept here; it is added on read.
	 */
	private final Map<String, ProjectRole> projectRolesByName = new HashMap<>();

	private final Map<String, GlobalRole> globalRolesByName = new HashMap<>();

	static {
		// This runs once when the class loads, before any lookup in getBasicRole.
		Arrays.stream(EBasicRole.values())
				.forEach(p -> {
					EBasicRole replacedRole = BASIC_ROLES.put(p.getReadableName(), p);
				});
	}

	/** Gets a basic role by its readable name. */
	public EBasicRole getBasicRole(String roleName) {
		return BASIC_ROLES.get(roleName);
	}

	/** Ensures role related minimum requirements. */
	private static void validateRole(IRole<?> role) throws StorageException {
		// Each check returns at the first failure, so at most one message is reported. A role with
		// an empty permission set is rejected in the same way as a role with a null set.
		if (role == null) {
			throw new StorageException("Invalid role null");
		}
		if (role.getReadableName() == null) {
			throw new StorageException("Role is missing a readable name.");
		}
		if (role.getDescription() == null) {
			throw new StorageException("Role is missing a description.");
		}
		Set<?> permissions = role.getPermissions();
		if (permissions == null || permissions.isEmpty()) {
			throw new StorageException("Role is missing permissions.");
		}
	}

	/** Get global role by readable name. */
	public GlobalRole getGlobalRole(String roleName) {
		// The fixed role's name is checked before the map, so it shadows any stored role with the
		// same name. An unknown or null name returns null.
		return getRole(globalRolesByName, roleName, DefaultGlobalRoles.INSTANCE_ADMIN);
	}

	/** Get all global roles. */
	public Set<GlobalRole> getGlobalRoles() {
		return getRoles(globalRolesByName, DefaultGlobalRoles.INSTANCE_ADMIN);
	}

	/**
	 * Set a changed or new global role.
	 * <p>
	 * If the readable name changes, the old role needs to be provided, too.
	 */
	public void setGlobalRole(String oldRoleName, GlobalRole globalRole) throws StorageException {

		setRole(globalRolesByName, oldRoleName, globalRole, "Instance Admin");
	}

	/** Delete a global role by readable name. */
	public void deleteGlobalRole(String roleName) throws StorageException {
		deleteRole(globalRolesByName, roleName, "Instance Admin");
	}

	/** Get project role by readable role name. */
	public ProjectRole getProjectRole(String roleName) {
		return getRole(projectRolesByName, roleName, DefaultProjectRoles.PROJECT_ADMIN);
	}

	/** Get all project roles. */
	public Set<ProjectRole> getProjectRoles() {
		return getRoles(projectRolesByName, DefaultProjectRoles.PROJECT_ADMIN);
	}

	/**
	 * Set a changed or new project role.
	 * <p>
	 * If the readable name changes, the old role needs to be provided, too.
	 */
	public void setProjectRole(String oldRoleName, ProjectRole projectRole) throws StorageException {

		setRole(projectRolesByName, oldRoleName, projectRole,
				"Project Administrator");
	}

	/** Delete a project role by readable name. */
	public void deleteProjectRole(String roleName) throws StorageException {
		deleteRole(projectRolesByName, roleName, "Project Administrator");
	}

	/**
	 * Delete a role.
	 *
	 * @param disallowedRoleName
	 *            name of the role that can't be deleted.
	 */
	private static void deleteRole(Map<String, ? extends IRole<?>> rolesByName,
			String roleName, String disallowedRoleName) throws StorageException {
		// The name check comes before the existence check, so deleting the fixed role always fails
		// with "Can't change role", whether or not it is stored.
		ensureRoleNameAllowed(roleName, disallowedRoleName);
		ensureRoleExists(rolesByName, roleName);
		rolesByName.remove(roleName);
	}

	/** Get a role. */
	private static <V extends IRole<?>> V getRole(Map<String, V> rolesByName,
			String roleName, V fixedRole) {

		if (fixedRole.getReadableName().equals(roleName)) {
			return fixedRole;
		}

		return rolesByName.get(roleName);
	}

	/** Get all roles. */
	private static <V extends IRole<?>> Set<V> getRoles(Map<String, V> rolesByName,
			V fixedRole) {
		Collection<V> dynamicRoles = rolesByName.values();
		// +1 for fixed Role
		Set<V> result = new HashSet<>(dynamicRoles.size() + 1);
		result.addAll(dynamicRoles);
		result.add(fixedRole);

		return result;
	}

	/**
	 * Set a new or changed role.
	 *
	 * @param disallowedRoleName
	 *            the role name of the role that can't be changed.
	 */
	private static <V extends IRole<?>> void setRole(Map<String, V> rolesByName,
			String oldRoleName, V role, String disallowedRoleName) throws StorageException {

		// Validation runs before any change to the map, so an invalid role leaves the schema as it
		// was.
		validateRole(role);

		String roleName = role.getReadableName();
		ensureRoleNameAllowed(roleName, disallowedRoleName);
		// A rename needs the old name to be stored. A null or empty old name means the role is
		// added or replaced under its own name.
		if (isRoleRename(oldRoleName, role)) {
			ensureRoleExists(rolesByName, oldRoleName);
			rolesByName.remove(oldRoleName);
		}

		// This replaces any role already stored under the same name.
		rolesByName.put(roleName, role);
	}

	/**
	 * Ensures the role name is different from the static role.
	 *
	 * @param disallowedRoleName
	 *            the role name of the role that can't be changed.
	 */
	private static void ensureRoleNameAllowed(String roleName, String disallowedRoleName)
			throws StorageException {
		// The call is made on the disallowed name, so a null roleName compares as unequal and
		// throws no NullPointerException.
		if (disallowedRoleName.equals(roleName)) {
			throw new StorageException("Can't change role: " + disallowedRoleName);
		}
	}

	/** Returns if a role shall be renamed. */
	private static boolean isRoleRename(String oldRoleName, IRole<?> role) {
		// A null, empty or unchanged old name does not count as a rename.
		return !StringUtils.isEmpty(oldRoleName)
				&& !oldRoleName.equals(role.getReadableName());
	}

	/** Check that a role exists. */
	private static void ensureRoleExists(Map<String, ? extends IRole<?>> rolesByName,
			String roleName) throws StorageException {
		if (!rolesByName.containsKey(roleName)) {
			throw new StorageException("Role doesn't exist: " + roleName);
		}
	}

}
