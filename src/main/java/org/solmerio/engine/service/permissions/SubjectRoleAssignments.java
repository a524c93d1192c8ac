package org.solmerio.engine.service.permissions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Contains all roles that are assigned to the given subject
 */
public class SubjectRoleAssignments implements Serializable {

	/**
	 * Java serialization checks this value when reading instances back; keep it in step with
	 * changes to the fields.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The ID of the subject
	 */
	private final String subjectId;

	/** The type of the subject (whether subject is a user or group) */
	private final ESubjectType subjectType;

	/** Roles assigned to the subject, including names of the ones that aren't defined */
	private final Set<String> globalRoles = new HashSet<>();

	/**
	 * Instance roles assigned to the subject for all instances of a scope
	 */
	private final Map<EBasicPermissionScope, Set<String>> globalInstanceRoles = new HashMap<>();

	/**
	 * Roles assigned to instances (users, groups, ...) for which the subject is
	 * subject-owner. The second layer maps contain all instances that are referenced
	 * by a role and not been deleted since
	 */
	private final Map<EBasicPermissionScope, Map<String, Set<String>>> instanceRoles = new HashMap<>();

	/**
	 * Global project roles assigned to the subject, including names of the ones that
	 * aren't defined
	 */
	private final Set<String> globalProjectRoles = new HashSet<>();

	/**
	 * Roles assigned to projects (aliases and IDs) for which the subject is
	 * subject-owner. Project aliases and IDs are separate entries where some have IDs
	 * and other have aliases.
	 */
	private final Map<String, Set<String>> projectRoles = new HashMap<>();

	/** Sets the given subject information */
	public SubjectRoleAssignments(ESubjectType subjectType, String subjectId) {
		// Both identify the subject and are final, so they have to be non-null from the start.
		CCSMAssert.isNotNull(subjectType);
		CCSMAssert.isNotNull(subjectId);

		this.subjectType = subjectType;
		this.subjectId = subjectId;
	}

	/** Returns the id of the subject */
	public String getSubjectId() {
		return this.subjectId;
	}

	/** Returns the type */
	public ESubjectType getSubjectType() {
		return this.subjectType;
	}

	/** Adds the given global role if it is not there yet */
	public void addGlobalRole(GlobalRole globalRole) {
		// Only the readable name is stored, which is why removal and rename work on plain strings,
		// including names of roles that are no longer defined.
		this.globalRoles.add(globalRole.getReadableName());
	}

	/** Removes the given global role if it is there */
	public void removeGlobalRole(String roleName) {
		this.globalRoles.remove(roleName);
	}

	/** Returns the roles assigned for this subject */
	public Set<String> getGlobalRoleNames() {
		// The live set is returned, so callers change this subject's assignments through it.
		return this.globalRoles;
	}

	/** Gets all the roles this subject has for the given type */
	public Set<String> getGlobalInstanceRoles(EBasicPermissionScope permissionScope) {
		// A read on an unknown scope stores an empty set. The returned set is the live one, so the
		// add and remove methods below change this object through it.
		Set<String> rolesOnScope = globalInstanceRoles.get(permissionScope);
		if (rolesOnScope == null) {
			rolesOnScope = new HashSet<>();
			this.globalInstanceRoles.put(permissionScope, rolesOnScope);
		}
		return rolesOnScope;
	}

	/**
	 * Gets all instances that this subject has any roles for as well as the roles
	 * that the subject has for each instance
	 */
	public Map<String, Set<String>> getInstanceRoles(EBasicPermissionScope permissionScope) {
		// When the scope has entries, the live inner map is returned; otherwise an empty map that
		// is not stored here.
		return Optional.ofNullable(this.instanceRoles.get(permissionScope)).orElse(CollectionUtils.emptyMap());
	}

	/** Returns the project roles assigned for this subject */
	public Set<String> getGlobalProjectRoles() {
		// The live set is returned, so callers change this subject's assignments through it.
		return this.globalProjectRoles;
	}

	/**
	 * Gets all project names (aliases and IDs) that this subject has any roles for as
	 * well as the roles that the subject has for each project. Project aliases and IDs
	 * are separate entries where some have IDs and other have aliases.
	 */
	public Map<String, Set<String>> getProjectRoles() {
		return Optional.ofNullable(this.projectRoles).orElse(CollectionUtils.emptyMap());
	}

	/** Adds the given instance role for all subject-owned instances if not there yet */
	public void addGlobalInstanceRole(EBasicPermissionScope permissionScope, EBasicRole instanceRole) {
		getGlobalInstanceRoles(permissionScope).add(instanceRole.getReadableName());
	}

	/** Removes the given instance role for all subject-owned instances (if any) */
	public void removeGlobalInstanceRole(EBasicPermissionScope permissionScope, EBasicRole instanceRole) {
		getGlobalInstanceRoles(permissionScope).remove(instanceRole.getReadableName());
	}

	/**
	 * Adds the given instance role for the given instance of the given type to this
	 * subject if not there yet.
	 */
	public void addInstanceRole(EBasicPermissionScope permissionScope, String instanceId, EBasicRole instanceRole) {
		getRolesForInstance(permissionScope, instanceId).add(instanceRole.getReadableName());
	}

	/**
	 * Adds the given project role for the given project for this subject if not there
	 * yet
	 */
	public void addProjectRole(String projectIdOrAlias, ProjectRole projectRole) {
		getProjectRoles(projectIdOrAlias).add(projectRole.getReadableName());
	}

	/**
	 * Removes the given project role for the given project for this subject, if present
	 */
	public void removeProjectRole(String projectIdOrAlias, ProjectRole projectRole) {
		getProjectRoles(projectIdOrAlias).remove(projectRole.getReadableName());
	}

	/**
	 * Removes any project roles with the given name in this subject
	 */
	public void deleteProjectRole(String roleName) {
		globalProjectRoles.remove(roleName);
		// Project sets that become empty stay under their project key.
		projectRoles.values().forEach(roles -> roles.remove(roleName));
	}

	/** Gets, creating them if necessary, the roles for the given instance of the given type */
	private Set<String> getRolesForInstance(EBasicPermissionScope permissionScope, String instanceId) {
		return PermissionUtils.getNestedSetSafe(instanceRoles, permissionScope, instanceId);
	}

	/** Adds the given global project role if it is not there yet */
	public void addGlobalProjectRole(ProjectRole projectRole) {
		this.globalProjectRoles.add(projectRole.getReadableName());
	}

	/** Removes the given global project role if it is there */
	public void removeGlobalProjectRole(ProjectRole projectRole) {
		this.globalProjectRoles.remove(projectRole.getReadableName());
	}

	/** Gets, creating them if necessary, the roles for the given project */
	private Set<String> getProjectRoles(String projectIdOrAlias) {
		Set<String> projectRoles = this.projectRoles.get(projectIdOrAlias);

		if (projectRoles == null) {
			projectRoles = new HashSet<>();
			this.projectRoles.put(projectIdOrAlias, projectRoles);
		}

		return projectRoles;
	}

	/** Removes the given instance role for the given instance of the given type */
	public void removeInstanceRole(EBasicPermissionScope permissionScope, String instanceId, EBasicRole instanceRole) {
		getRolesForInstance(permissionScope, instanceId).remove(instanceRole.getReadableName());
	}

	/**
	 * Removes all roles for the instance
	 */
	public void removeInstance(EBasicPermissionScope permissionScope, String instanceId) {
		// An unknown scope has nothing to remove, and unlike the getters no map is created for it.
		Map<String, Set<String>> instancesOnScope = instanceRoles.get(permissionScope);
		if (instancesOnScope == null) {
			return;
		}
		instancesOnScope.remove(instanceId);
	}

	/** If the subject has the oldRoleName assigned, the role is changed to newRole */
	private static void performRoleRename(Set<String> rolesNames, String oldRoleName, String newRoleName) {
		// Remove runs before add so that renaming a role to its own name keeps it. A set that
		// already holds newRoleName ends with one entry and without oldRoleName.
		if (rolesNames.contains(oldRoleName)) {
			rolesNames.remove(oldRoleName);
			rolesNames.add(newRoleName);
		}
	}

	/** Any global roles with the name oldRoleName are renamed to the name of newRole */
	public void renameGlobalRole(String oldRoleName, GlobalRole newRole) {
		performRoleRename(this.globalRoles, oldRoleName, newRole.getReadableName());
	}

	/**
	 * Any global or project roles with the name oldRoleName are renamed to the name of
	 * newRole
	 */
	public void renameProjectRole(String oldRoleName, ProjectRole newRole) {
		String newRoleName = newRole.getReadableName();
		performRoleRename(this.globalProjectRoles, oldRoleName, newRoleName);
		this.projectRoles.values().forEach(projectRoles -> performRoleRename(projectRoles, oldRoleName, newRoleName));
	}

	/** Transfers any roles that the subject has for the given instance of the given type */
	public void transferRoles(EBasicPermissionScope permissionScope, String instanceIdBefore, String instanceIdAfter) {
		Map<String, Set<String>> instancesOnScope = instanceRoles.get(permissionScope);
		if (instancesOnScope == null) {
			return;
		}
		// Removing first and then putting keeps the entry when both IDs are equal. Roles already
		// stored under instanceIdAfter are replaced by the moved ones, not merged.
		Set<String> rolesOnInstance = instancesOnScope.remove(instanceIdBefore);
		if (rolesOnInstance == null) {
			return;
		}

		instancesOnScope.put(instanceIdAfter, rolesOnInstance);
	}

	/** Removes the roles for the given project ID or alias */
	public void removeProject(String project) {
		this.projectRoles.remove(project);
	}

	/**
	 * Transfers any roles that the subject has for the given project ID or alias
	 */
	public void transferRoles(String projectBefore, String projectAfter) {
		// Same order as for instances: equal names keep the entry, and an existing entry under
		// projectAfter is replaced by the moved one.
		Set<String> rolesOnProject = this.projectRoles.remove(projectBefore);

		if (rolesOnProject != null) {
			this.projectRoles.put(projectAfter, rolesOnProject);
		}
	}

}
